package net.alvorix.mailapp.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The confirm button of the delete dialog: deletes the folder and, on success,
 * closes the dialog and shows a snackbar; a failure is shown in the dialog.
 */
@Composable
internal fun FolderDeleteConfirmButton(
    viewModel: MailViewModel,
    d: FolderDialog,
    scope: CoroutineScope,
    deletedMsg: String,
    dialogState: MutableState<FolderDialog?>,
    snackbar: SnackbarHostState,
    dialogErrorState: MutableState<String?>
) {
    // d must be a FolderDialog.Delete; any other variant makes the click throw ClassCastException
    // before anything is deleted.
    TextButton(
        onClick = {
            viewModel.deleteFolder((d as FolderDialog.Delete).folder) { err ->
                if (err == null) {
                    dialogState.value = null
                    // showSnackbar suspends until the snackbar is dismissed, so it needs its own
                    // coroutine.
                    scope.launch { snackbar.showSnackbar(deletedMsg) }
                } else {
                    // On failure the dialog stays open and shows this error instead.
                    dialogErrorState.value = err
                }
            }
        }) { Text(stringResource(R.string.delete)) }
}
