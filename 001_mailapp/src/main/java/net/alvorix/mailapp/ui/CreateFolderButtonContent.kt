/*
 * Supplies the create-folder dialog's confirm button as a composable lambda object. A click sends
 * the typed name to the view model's createFolder. A null error in its callback closes the dialog
 * and shows the created message, and any other value is stored in dialogError for the dialog
 * fields to show.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CreateFolderButtonContent(
    private val viewModel: MailViewModel,
    private val scope: CoroutineScope,
    private val createdMsg: String,
    private val dialogText: MutableState<String>,
    private val dialog: MutableState<FolderDialog?>,
    private val snackbar: SnackbarHostState,
    private val dialogError: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = {
                viewModel.createFolder(dialogText.value) { err ->
                    if (err == null) {
                        dialog.value = null
                        // showSnackbar is a suspend call, so it runs in a coroutine launched on
                        // the given scope rather than inside the callback.
                        scope.launch { snackbar.showSnackbar(createdMsg) }
                    } else {
                        dialogError.value = err
                    }
                }
            },
        ) {
            Text(stringResource(R.string.action_create))
        }
    }
}
