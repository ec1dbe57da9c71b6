/*
 * Draws the filled create-new-folder glyph, labelled with the localized new-folder string so
 * screen readers announce its purpose.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object FolderListScreenNewFolderIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Filled.CreateNewFolder, contentDescription = stringResource(R.string.folder_new))
    }
}
