package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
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
    private val error: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Hide the dialog first, so it is gone while the delete is still running.
        TextButton(
            onClick = {
                confirmDiscard.value = false
                val draft = modelState.value.draftUid
                if (draft != null) {
                    // onDone runs only after the delete succeeds; a failure stays in the window as
                    // an error, since the draft is still saved.
                    scope.launch {
                        try {
                            viewModel.deleteDraft(draft)
                            onDone()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            error.value = MailViewModel.friendlyError(e)
                        }
                    }
                } else onDone()
            },
        ) { Text(stringResource(Res.string.compose_discard)) }
    }
}
