package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import net.alvorix.mailapp.data.mail.MailAttachment

/**
 * Downloads one attachment's original bytes and hands them to [writer] (the platform save
 * step), posting a saved / failed status note.
 */
internal suspend fun saveAttachment(
    vm: MailViewModel,
    folder: String,
    uid: Long,
    att: MailAttachment,
    writer: (ByteArray) -> Unit,
    attachmentSavedText: String,
    attachmentSaveFailedText: String,
    note: MutableState<String?>,
    error: MutableState<String?>,
) {
    // Any exception from the download or from writer lands in the catch, so the saved note is
    // posted only after writer returns.
    try {
        val bytes = vm.downloadAttachment(folder, uid, att.partIndex)
        writer(bytes)
        note.value = attachmentSavedText
    } catch (e: Exception) {
        // The exception itself is dropped. Only the fixed failure text is shown, and note keeps
        // its earlier value.
        error.value = attachmentSaveFailedText
    }
}
