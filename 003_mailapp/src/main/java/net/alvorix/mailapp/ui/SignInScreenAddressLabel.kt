package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SignInScreenAddressLabel {
    /**
     * Called as SignInScreenAddressLabel(); one shared object holding no state.
     */
    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.signin_address))
    }
}
