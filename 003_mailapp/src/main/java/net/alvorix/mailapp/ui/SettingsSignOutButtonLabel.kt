/*
 * Supplies the localized sign-out label text, and can only be called within a row scope.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.SettingsSignOutButtonLabel() {
    Text(stringResource(R.string.settings_sign_out))
}
