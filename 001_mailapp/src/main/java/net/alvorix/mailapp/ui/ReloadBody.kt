package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import net.alvorix.mailapp.data.mail.MailSummary

// Reloads the folder: saved messages are shown first while the list is still empty,
// then replaced by the loaded ones; errors are surfaced inline and the spinners
// are always cleared.
internal suspend fun reloadBody(
    viewModel: MailViewModel,
    folder: String,
    force: Boolean,
    error: MutableState<String?>,
    messages: MutableState<List<MailSummary>>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
) {
    try {
        try {
            // Cleared first so an earlier failure isn't shown during this attempt.
            error.value = null
            // Saved messages apply only while the list is empty, so they never overwrite rows
            // already on screen.
            val fresh = viewModel.loadMessages(folder = folder, forceRefresh = force, onCached = { saved ->
                if (messages.value.isEmpty()) { messages.value = saved; loading.value = false }
            })
            messages.value = fresh
        } catch (e: Exception) {
            error.value = MailViewModel.friendlyError(e)
        }
    } finally {
        // Runs on failure and cancellation too.
        loading.value = false; refreshing.value = false
    }
}
