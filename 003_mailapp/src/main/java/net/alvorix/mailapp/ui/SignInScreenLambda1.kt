package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/* compiled from: SignInScreen.kt */
internal object SignInScreenLambda1 {
    /**
     * Called as SignInScreenLambda1(); one shared object holding no state.
     */
    @Composable
    operator fun invoke() {
        Text(stringResource(161))
    }
}
