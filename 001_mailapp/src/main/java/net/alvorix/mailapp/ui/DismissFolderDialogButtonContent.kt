/*
 * Supplies the dialog's dismiss button as a composable lambda object; a click sets the shared
 * dialog state to null, as the create button does on success.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DismissFolderDialogButtonContent(
    private val dialog: MutableState<FolderDialog?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { dialog.value = null }) {
            Text(stringResource(R.string.action_dismiss))
        }
    }
}
