/*
 * Opens one attachment of a message. It suspends while the view model downloads that part's bytes
 * by folder, uid and part index, then either shows an image preview or passes the bytes to the
 * external-open callback. Results reach the caller only by writing the shared preview and error
 * states, so open must run inside a coroutine whose caller watches them.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import net.alvorix.mailapp.data.mail.MailAttachment

class MessageReadAttachmentOpener(
    private val viewModel: MailViewModel,
    private val folder: String,
    private val uid: Long,
    private val att: MailAttachment,
    private val openAttachmentExternal: (fileName: String, mimeType: String, bytes: ByteArray) -> Unit,
    private val preview: MutableState<ImageBitmap?>,
    private val error: MutableState<String?>,
) {
    suspend fun open() {
        try {
            val bytes = viewModel.downloadAttachment(folder, uid, att.partIndex)
            // Best-effort in-app image preview; everything else (or a decode failure) goes external.
            if (att.mimeType.startsWith("image/", ignoreCase = true)) {
                val bmp = decodeImageBitmap(bytes)
                if (bmp != null) {
                    preview.value = bmp
                    // Returning here skips the external open, so a decoded image is only
                    // previewed, never also handed out.
                    return
                }
            }
            openAttachmentExternal(att.fileName, att.mimeType, bytes)
        } catch (e: Exception) {
            // A failure in the download, the decode or the callback becomes a user-facing message
            // in the error state instead of propagating.
            error.value = MailViewModel.friendlyError(e)
        }
    }
}
