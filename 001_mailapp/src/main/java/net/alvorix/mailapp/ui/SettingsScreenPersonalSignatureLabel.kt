/*
 * Composable text label for the personal signature setting, taken from string resources.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsScreenPersonalSignatureLabel: @Composable () -> Unit = {
  Text(text = stringResource(R.string.settings_signature_personal))
}
