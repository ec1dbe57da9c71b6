package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import net.alvorix.mailapp.data.mail.ComposeAttachment
import net.alvorix.mailapp.data.mail.ComposeModel

/**
 * Folds freshly-picked files into the compose model under a running 25 MiB
 * attachment cap. Files that would push the total over the cap are skipped and
 * [attachCapText] is shown as the error.
 */
fun addPickedAttachments(
    picked: List<PickedAttachment>,
    attachCapText: String,
    model: MutableState<ComposeModel>,
    error: MutableState<String?>,
) {
    val existing = model.value.attachments
    var runningTotal = existing.sumOf { it.bytes.size }
    val added = ArrayList<ComposeAttachment>()
    for (file in picked) {
        // 26_214_400 is 25 × 1024 × 1024. An oversized file is skipped but the loop continues, so
        // a smaller later file can still fit.
        if (runningTotal + file.bytes.size <= 26_214_400) {
            added += ComposeAttachment(file.name, file.mimeType, file.bytes)
            runningTotal += file.bytes.size
        } else {
            error.value = attachCapText
        }
    }
    if (added.isNotEmpty()) {
        // One write for the whole batch; the model is untouched when every file was skipped.
        model.value = model.value.copy(attachments = model.value.attachments + added)
    }
}
