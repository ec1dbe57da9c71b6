package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.alvorix.mailapp.data.mail.ComposeModel

/** Discard-draft-confirmation button: drop the draft and close the compose window. */
internal class ConfirmDiscardButton(
    private val scope: CoroutineScope,
    private val viewModel: MailViewModel,
    private val onDone: () -> Unit,
    private val confirmDiscard: MutableState<Boolean>,
    private val modelState: MutableState<ComposeModel>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Hide the dialog first, so it is gone while the delete is still running.
        TextButton(
            onClick = {
                confirmDiscard.value = false
                val draft = modelState.value.draftUid
                if (draft != null) {
                    // onDone runs after the delete attempt whether or not it throws, so the window
                    // always closes.
                    scope.launch {
                        try {
                            viewModel.deleteDraft(draft)
                        } catch (e: Throwable) {}
                        onDone()
                    }
                } else onDone()
            },
        ) { Text(stringResource(Res.string.compose_discard)) }
    }
}
