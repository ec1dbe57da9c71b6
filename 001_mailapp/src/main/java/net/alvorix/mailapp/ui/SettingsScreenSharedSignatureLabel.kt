package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds no state, so every call shows the string with id 137.
 */
internal object SettingsScreenSharedSignatureLabel {
    @Composable
    operator fun invoke() {
        Text(text = stringResource(137))
    }
}
