/*
 * Adds a camera capture to the compose model as a JPEG attachment unless the total attachment
 * bytes would pass the cap. Problems go to the shared error state instead of being thrown.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.alvorix.mailapp.data.mail.ComposeAttachment
import net.alvorix.mailapp.data.mail.ComposeModel

/**
 * Takes a captured camera frame, enforcing the 25 MB attachment cap, and appends it to
 * the model as a timestamped JPEG.
 */
internal suspend fun attachPhoto(
    bytes: ByteArray,
    attachCapText: String,
    photoNameFmt: String,
    modelState: MutableState<ComposeModel>,
    errorState: MutableState<String?>,
) {
    try {
        val existing = modelState.value.attachments.sumOf { it.bytes.size }
        // The cap is 26,214,400 bytes, so 20 MB already attached plus a 6 MB photo is rejected and
        // the model stays unchanged.
        if (existing + bytes.size > 25L * 1024 * 1024) {
            errorState.value = attachCapText
            return
        }
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val att = ComposeAttachment(
            fileName = photoNameFmt.formatText(stamp),
            mimeType = "image/jpeg",
            bytes = bytes,
        )
        // Assigning a copied model gives observers of modelState a new value to recompose from.
        modelState.value = modelState.value.copy(attachments = modelState.value.attachments + att)
    } catch (e: Exception) {
        errorState.value = MailViewModel.friendlyError(e)
    }
}
