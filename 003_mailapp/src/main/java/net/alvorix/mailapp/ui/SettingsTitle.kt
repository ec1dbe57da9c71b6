/*
 * Shows the localized settings string as plain text with default styling.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun SettingsTitle() {
    Text(stringResource(R.string.settings))
}
