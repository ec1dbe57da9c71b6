package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import net.alvorix.mailapp.data.mail.MailSummary

// Loads the message list for `folder`, reporting failures through `error`
// and always clearing the loading/refreshing flags.
private suspend fun reloadMessages(
    viewModel: MailViewModel,
    folder: String,
    force: Boolean,
    error: MutableState<String?>,
    messages: MutableState<List<MailSummary>>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>
) {
    try {
        // Cleared first so an earlier error does not stay on screen next to a successful reload.
        error.value = null
        messages.value = viewModel.loadMessages(folder, force, null)
    } catch (e: Exception) {
        error.value = MailViewModel.friendlyError(e)
    } finally {
        // Runs after both success and failure, so neither spinner can stay on once loading ends.
        loading.value = false
        refreshing.value = false
    }
}
