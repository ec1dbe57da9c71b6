package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Stable Compose lambda references used by the sign-in screen. */
internal object SignInScreenSingletons {
    internal val lambda_1: @Composable () -> Unit = { SignInScreenLambda1() }
    /**
     * Each lambda is created once, on object initialisation, so every recomposition receives the
     * same instance and reference comparisons stay equal.
     */
    internal val lambda_2: @Composable () -> Unit = {
        Text(stringResource(162))
    }
    internal val lambda_3: @Composable () -> Unit = {
        Text(stringResource(205))
    }
    internal val lambda_4: @Composable () -> Unit = {
        Text(stringResource(206))
    }
    internal val lambda_5: @Composable () -> Unit = {
        Text(stringResource(207))
    }
}
