/*
 * Supplies the cancel action of the discard prompt as a composable object; clicking only sets the
 * shared confirmDiscard flag to false, leaving the draft and model untouched.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Discard-draft-confirmation button: cancel, keeping the draft. */
internal class CancelDiscardButton(
    private val confirmDiscard: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { confirmDiscard.value = false }) {
            Text(stringResource(Res.string.cancel))
        }
    }
}
