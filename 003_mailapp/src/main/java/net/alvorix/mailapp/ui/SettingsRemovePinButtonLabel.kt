/*
 * Supplies the localized remove-pin label text, and can only be called within a row scope.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.SettingsRemovePinButtonLabel() {
    Text(stringResource(R.string.settings_pin_remove))
}
