/*
 * Fills a dropdown menu's column with rename and delete entries whose labels and icons come from
 * FolderListScreenSingletons, while the caller owns the open flag and both actions.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Overflow menu of a folder row: each item closes the menu before running its action.
@Composable
internal fun ColumnScope.FolderRowMenuContent(
    onRename: () -> Unit,
    onDelete: () -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    // Closing writes to the caller's shared state, so anything reading menuOpen recomposes.
    DropdownMenuItem(
        text = FolderListScreenSingletons.menuRenameText,
        onClick = {
            menuOpen.value = false
            onRename()
        },
        leadingIcon = FolderListScreenSingletons.menuRenameIcon,
    )
    DropdownMenuItem(
        text = FolderListScreenSingletons.menuDeleteText,
        onClick = {
            menuOpen.value = false
            onDelete()
        },
        leadingIcon = FolderListScreenSingletons.menuDeleteIcon,
    )
}
