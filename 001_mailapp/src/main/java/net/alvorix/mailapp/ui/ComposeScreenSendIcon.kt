/*
 * Draws the send button's content in one of three states chosen from two shared flags. Once sent
 * it shows a checkmark, while sending it shows a spinner with the pending text, and otherwise it
 * shows a send icon with its label.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ComposeScreenSendIcon(
    private val sentDone: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // sentDone is checked first, so when both flags are true the checkmark wins over the
        // spinner.
        if (sentDone.value) {
            // Sent: show a drawn checkmark instead of the label.
            DrawnTick(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
            )
        } else if (sending.value) {
            // The end padding keeps the spinner apart from the text that follows it in the row.
            CircularProgressIndicator(
                modifier = Modifier.padding(end = 8.dp),
                color = MaterialTheme.colorScheme.onPrimary,
            )
            Text(stringResource(R.string.compose_undo_pending))
        } else {
            // No content description is given, because the Text after it supplies the button's
            // label.
            Icon(
                imageVector = Icons.Filled.Send,
                contentDescription = null,
                modifier = Modifier.padding(end = 8.dp),
            )
            Text(stringResource(R.string.compose_send))
        }
    }
}
