/*
 * Supplies the localized clear-cache label text, and can only be called within a row scope.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.SettingsClearCacheButtonLabel() {
    Text(stringResource(R.string.settings_cache_clear))
}
