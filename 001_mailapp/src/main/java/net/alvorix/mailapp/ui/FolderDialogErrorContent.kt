/*
 * Lays out the delete dialog's body as a column: a generic confirmation text, then an error line
 * once the shared error state holds a message. The confirm button writes that state when
 * deleteFolder reports a failure.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The delete-dialog body: the message, followed by any error line. */
@Composable
internal fun FolderDialogErrorContent(
    dialogErrorState: MutableState<String?>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Unlike FolderDeleteMessage, this text names no folder.
        Text(stringResource(R.string.delete_folder_message_generic))
        // While the state is null only the message shows. Reading the state here makes a new error
        // recompose the column, adding an 8 dp gap and the error-coloured text.
        dialogErrorState.value?.let { err ->
            Spacer(Modifier.height(8.dp))
            Text(err, color = MaterialTheme.colorScheme.error)
        }
    }
}
