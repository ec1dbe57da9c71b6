/*
 * Composable text label in settings that asks for the PIN again.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsScreenRepeatPinLabel: @Composable () -> Unit = {
  Text(text = stringResource(R.string.settings_pin_repeat))
}
