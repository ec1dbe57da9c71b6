/*
 * Renders the create-folder dialog body: a prompt, a single-line field bound both ways to
 * dialogText, and the dialogError message when one is set. The create button reads and writes the
 * same two states, so the name it submits is the one typed here, and the error its callback stores
 * appears under the field.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.ui.theme.sentinelMuted

internal class FolderDialogFieldsContent(
    private val dialogText: MutableState<String>,
    private val dialogError: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
            Text(
                text = stringResource(R.string.dialog_create_folder),
                style = MaterialTheme.typography.bodyMedium,
                color = sentinelMuted,
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = dialogText.value,
                onValueChange = { dialogText.value = it },
                singleLine = true,
                label = { Text(stringResource(R.string.hint_new_folder_name)) },
            )
            // While the error is null nothing is drawn here, so the extra spacing appears only
            // when there is a message.
            dialogError.value?.let { err ->
                Spacer(Modifier.height(8.dp))
                Text(text = err, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
