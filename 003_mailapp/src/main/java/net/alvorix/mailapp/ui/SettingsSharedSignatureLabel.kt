/*
 * Shows the localized label for the shared signature setting.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun SettingsSharedSignatureLabel() {
    Text(stringResource(R.string.settings_signature_shared))
}
