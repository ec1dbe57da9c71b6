package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import net.alvorix.mailapp.data.mail.MailSummary

internal suspend fun toggleStarJob(
    summary: MailSummary,
    viewModel: MailViewModel,
    folder: String,
    messages: MutableState<List<MailSummary>>,
    searchResults: MutableState<List<MailSummary>?>,
    error: MutableState<String?>,
) {
    // Failures land in the error state instead of propagating.
    try {
        // A null or blank folderName falls back to the open folder.
        val source = summary.folderName?.ifBlank { null } ?: folder
        viewModel.setStarred(source, summary.uid, !summary.starred)
    } catch (e: Exception) {
        error.value = MailViewModel.friendlyError(e)
        return
    }
    // Local toggle once the server accepted the flip.
    // Updates both messages AND searchResults so the row stays
    // consistent if the user is searching.
    try {
        val updated = summary.copy(starred = !summary.starred)
        fun List<MailSummary>.toggle(): List<MailSummary> = map {
            // Matching uid together with folderName leaves a row with the same uid from another
            // folder untouched.
            if (it.uid == summary.uid && it.folderName == summary.folderName) {
                updated
            } else it
        }
        messages.value = messages.value.toggle()
        // Stays null when no search is active.
        searchResults.value = searchResults.value?.toggle()
    } catch (e: Exception) {
        error.value = MailViewModel.friendlyError(e)
    }
}
