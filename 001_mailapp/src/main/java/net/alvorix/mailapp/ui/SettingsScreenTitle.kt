/*
 * Composable text showing the settings screen title from string resources.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsScreenTitle: @Composable () -> Unit = {
  Text(text = stringResource(R.string.settings))
}
