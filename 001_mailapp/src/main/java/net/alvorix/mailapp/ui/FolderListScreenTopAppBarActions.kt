/*
 * Supplies the top bar's action icons: one opens the folder-creation dialog, the other passes
 * control to the settings callback.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.FolderListScreenTopAppBarActions(
    onSettings: () -> Unit,
    dialogText: MutableState<String>,
    dialogError: MutableState<String?>,
    dialog: MutableState<FolderDialog?>,
) {
    // Text and error are cleared before dialog is set to Create. This way the dialog opens with an
    // empty name and no error left over from an earlier attempt.
    IconButton(onClick = {
        dialogText.value = ""
        dialogError.value = null
        dialog.value = FolderDialog.Create
    }) { Icon(Icons.Default.Add, contentDescription = stringResource(R.string.folder_add)) }
    IconButton(onClick = onSettings) {
        Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.settings))
    }
}
