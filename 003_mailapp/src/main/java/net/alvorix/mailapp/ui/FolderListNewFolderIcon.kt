/*
 * Draws the new-folder icon with its own content description, so an icon-only control built from
 * it still has an accessible label.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object FolderListNewFolderIcon : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Icon(
            Icons.Filled.CreateNewFolder,
            contentDescription = stringResource(R.string.folder_new)
        )
    }
}
