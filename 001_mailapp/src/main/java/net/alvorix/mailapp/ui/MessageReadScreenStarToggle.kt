package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState

import net.alvorix.mailapp.data.mail.MailMessage

/* Alterna la bandera en el servidor y, si tiene éxito, actualiza la copia local; si falla, reporta el error. */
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
