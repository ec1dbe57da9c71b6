/*
 * Cancels a folder dialog by setting the shared dialog state to null, the same reset the confirm
 * button performs after a successful delete.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The cancel button, which closes the dialog. */
@Composable
internal fun FolderDialogCancelButton(
    dialogState: MutableState<FolderDialog?>
) {
    TextButton(
        onClick = { dialogState.value = null }) { Text(stringResource(R.string.cancel)) }
}
