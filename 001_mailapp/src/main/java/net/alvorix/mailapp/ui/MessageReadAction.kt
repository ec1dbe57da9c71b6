package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs a message action in the given scope.
// On success: reload the folders and call onGone. On failure: show the
// friendly error message and clear the busy flag.
internal fun runAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    viewModel: MailViewModel,
    onGone: () -> Unit,
    error: MutableState<String?>,
    action: suspend () -> Unit,
) {
    scope.launch {
        try {
            action()
            // If this reload throws, onGone is skipped and an error is shown even though the
            // action already ran.
            viewModel.loadFolders()
            onGone()
        } catch (e: Exception) {
            error.value = MailViewModel.friendlyError(e)
            // This is the only place busy is reset; success leaves it set.
            busy.value = false
        }
    }
}
