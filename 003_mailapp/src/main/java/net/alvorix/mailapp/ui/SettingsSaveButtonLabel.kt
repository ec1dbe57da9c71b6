/*
 * Supplies the localized save label text, and can only be called within a row scope.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.SettingsSaveButtonLabel() {
    Text(stringResource(R.string.save))
}
