/*
 * Draws the filled rename-outline glyph with a null content description, so it is treated as
 * decoration and not announced.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object FolderListScreenRenameIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Filled.DriveFileRenameOutline, contentDescription = null)
    }
}
