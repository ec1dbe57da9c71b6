/*
 * Keeps the sign-in screen's label and text slot lambdas as vals on one object, so each is built
 * once and the same instance is reused across recompositions.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Stable Compose lambda references used by the sign-in screen. */
internal object SignInScreenSingletons {
    /**
     * Unlike the other slots, this one calls SignInScreenAddressLabel instead of showing a single
     * string resource.
     */
    internal val addressLabel: @Composable () -> Unit = { SignInScreenAddressLabel() }
    internal val passwordLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.signin_password))
    }
    internal val subtitle: @Composable () -> Unit = {
        Text(stringResource(R.string.signin_subtitle_long))
    }
    internal val advancedHideText: @Composable () -> Unit = {
        Text(stringResource(R.string.signin_advanced_hide))
    }
    internal val advancedExplainer: @Composable () -> Unit = {
        Text(stringResource(R.string.signin_advanced_explainer))
    }
}
