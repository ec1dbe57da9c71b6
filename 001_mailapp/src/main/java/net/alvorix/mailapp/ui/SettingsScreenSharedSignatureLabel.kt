package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds no state, so every call shows the shared signature label.
 */
internal object SettingsScreenSharedSignatureLabel {
    @Composable
    operator fun invoke() {
        Text(text = stringResource(R.string.settings_signature_shared))
    }
}
