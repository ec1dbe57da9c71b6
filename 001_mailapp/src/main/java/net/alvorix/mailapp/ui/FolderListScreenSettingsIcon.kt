/*
 * Draws the filled settings glyph, labelled with the localized settings string so screen readers
 * announce it.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object FolderListScreenSettingsIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.settings))
    }
}
