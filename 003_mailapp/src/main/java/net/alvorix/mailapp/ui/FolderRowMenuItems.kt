package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.FolderDelete
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Entries of a folder row's dropdown menu; each closes the menu before running its action.
internal fun FolderRowMenuItems(onRename: () -> Unit, onDelete: () -> Unit, menuOpen: MutableState<Boolean>): @Composable ColumnScope.() -> Unit = {
    DropdownMenuItem(
        text = { Text(stringResource(R.string.rename)) },
        onClick = {
            menuOpen.value = false
            onRename()
        },
        leadingIcon = {
            Icon(
                Icons.Filled.DriveFileRenameOutline,
                contentDescription = null,
            )
        },
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.delete)) },
        onClick = {
            menuOpen.value = false
            onDelete()
        },
        leadingIcon = {
            Icon(
                Icons.Filled.FolderDelete,
                contentDescription = null,
            )
        },
    )
}
