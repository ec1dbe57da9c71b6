package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState

import net.alvorix.mailapp.data.mail.MailMessage

/* Toggles the star on the server and, on success, updates the local copy; on failure, reports the error. */
internal suspend fun toggleStarred(
    viewModel: MailViewModel,
    folder: String,
    uid: Long,
    msg: MailMessage,
    message: MutableState<MailMessage?>,
    error: MutableState<String?>
) {
    try {
        viewModel.setStarred(folder, uid, !msg.starred)
        // Both negations read the same msg snapshot, so the local value matches what was sent to
        // the server.
        message.value = msg.copy(starred = !msg.starred)
    } catch (e: Exception) {
        error.value = MailViewModel.friendlyError(e)
    }
}
