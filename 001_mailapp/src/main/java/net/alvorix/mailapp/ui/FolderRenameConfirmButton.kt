/*
 * Confirm button of the rename dialog: renames the dialog's folder to the typed text, then closes
 * the dialog and shows a snackbar, or keeps it open and shows the error.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * d must be a FolderDialog.Rename, or the cast throws on click.
 */
@Composable
internal fun FolderRenameConfirmButton(viewModel: MailViewModel, d: FolderDialog, scope: CoroutineScope, renamedMsg: String, dialogText: androidx.compose.runtime.MutableState<String>, dialog: androidx.compose.runtime.MutableState<FolderDialog?>, snackbar: androidx.compose.material3.SnackbarHostState, dialogError: androidx.compose.runtime.MutableState<String?>) { TextButton(onClick = { viewModel.renameFolder((d as FolderDialog.Rename).folder, dialogText.value) { err -> if (err == null) { dialog.value = null; scope.launch { snackbar.showSnackbar(renamedMsg) } } else dialogError.value = err } }) { Text(stringResource(Res.string.rename)) }
}
