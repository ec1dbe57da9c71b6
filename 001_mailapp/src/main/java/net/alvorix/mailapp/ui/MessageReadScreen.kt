/*
 * Shows one mail message and lets the user act on it, keeping every piece of screen state in
 * remembered MutableState holders. A load effect fills the message on entry and again whenever
 * folder, uid or loadNonce change. A second effect then fetches inline images for the formatted
 * view. The top bar, the body and the snooze dialog receive the holders themselves rather than
 * their values, so they read and change the same state that the effects write. Saving an
 * attachment goes through a platform launcher: the attachment is parked in pendingSave before the
 * launcher runs, and its callback picks it up.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.alvorix.mailapp.data.mail.ImagePolicy
import net.alvorix.mailapp.data.mail.InlineImages
import net.alvorix.mailapp.data.mail.MailAttachment
import net.alvorix.mailapp.data.mail.MailMessage
import net.alvorix.mailapp.ui.theme.SentinelMuted

/**
 * One message: read it, and act on it — reply/reply-all/forward, move, snooze, delete.
 * Attachments can be previewed, opened or saved.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageReadScreen(
    viewModel: MailViewModel,
    folder: String,
    uid: Long,
    onBack: () -> Unit,
    onReply: (MailMessage, Boolean) -> Unit,
    onForward: (MailMessage) -> Unit,
    onGone: () -> Unit,
) {
    // This scope belongs to the composition, so work launched from it, such as the save below, is
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // "Attachment saved" / "Saving the attachment failed" texts.
    val attachmentSaved = stringResource(R.string.attachment_saved)
    val attachmentSaveFailed = stringResource(R.string.attachment_save_failed)
    val openExternal = rememberExternalFileOpener()

    // Stays null until the first successful load; the snooze dialog below waits for it to be
    // non-null.
    val message = remember { mutableStateOf<MailMessage?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val formatted = remember { mutableStateOf(false) }
    val loadImages = remember { mutableStateOf(false) }
    val senderAutoLoad = remember { mutableStateOf(false) }
    // Starts empty and is filled only by the inline-image effect; whether it is empty also decides
    // whether that effect fetches again.
    val inlineParts = remember { mutableStateOf<Map<String, InlineImages.Part>>(emptyMap()) }

    val menuOpen = remember { mutableStateOf(false) }
    val moveOpen = remember { mutableStateOf(false) }
    val snoozeOpen = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Bumped to load the message again.
    val loadNonce = remember { mutableStateOf(0) }
    val fromCache = remember { mutableStateOf(false) }
    val savedAtMs = remember { mutableStateOf(0L) }

    // Attachment save/open (platform launchers).
    val pendingSave = remember { mutableStateOf<MailAttachment?>(null) }
    val preview = remember { mutableStateOf<ImageBitmap?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    // The pending attachment is cleared before anything else, so a cancelled launcher, where
    // writer is null, also drops it. Nothing is written unless both a writer and an attachment are
    // present.
    val saveLauncher = rememberAttachmentSaveLauncher { writer ->
        val att = pendingSave.value
        pendingSave.value = null
        if (writer != null && att != null) {
            scope.launch {
                // The launcher callback itself only starts the work; fetching and writing happen
                // in the screen's scope.
                saveAttachment(viewModel, folder, uid, att, writer, attachmentSaved, attachmentSaveFailed, note, error)
            }
        }
    }

    // Runs on entry and again whenever folder, uid or loadNonce changes; leaving the composition
    // cancels a load in progress.
    LaunchedEffect(folder, uid, loadNonce.value) {
        try {
            val loaded = viewModel.loadMessage(folder, uid)
            message.value = loaded.message
            fromCache.value = loaded.fromCache
            savedAtMs.value = loaded.savedAtMs
            // HTML messages open in the formatted view.
            if (loaded.message.htmlBody != null) formatted.value = true
            senderAutoLoad.value = ImagePolicy.shouldAutoLoad(
                loaded.message.from, viewModel.settingsStore.alwaysLoadImageSenders,
            )
            // Like formatted, loadImages is only raised here; images that were already allowed
            // stay allowed after a reload.
            if (senderAutoLoad.value) loadImages.value = true
            // Only a freshly fetched unread message is shown as read at once; a cached copy keeps
            // its flag. The folder list is reloaded afterwards.
            if (!loaded.fromCache && loaded.message.unread) {
                message.value = loaded.message.copy(unread = false) // optimistic
                viewModel.loadFolders()
            }
        } catch (e: Exception) {
            // The message keeps whatever value it had; only the error text is set.
            error.value = MailViewModel.friendlyError(e)
        }
    }

    // Inline `cid:` images only in the formatted, non-cached view, fetched once.
    // A failure leaves the parts empty.
    LaunchedEffect(formatted.value, message.value?.uid, fromCache.value) {
        // Reads the message once, so the checks below all see the same snapshot.
        val m = message.value
        // A non-empty inlineParts stops a second fetch. An empty result, from a failure or a
        // message without inline parts, lets the next change of formatted, uid or the cache flag
        // try again.
        if (!formatted.value || m?.htmlBody == null || inlineParts.value.isNotEmpty() || fromCache.value) return@LaunchedEffect
        inlineParts.value = runCatching { viewModel.inlineImages(folder, uid) }.getOrElse { emptyMap() }
    }

    // The top bar and the body receive state holders, so a button in the body can, for instance,
    // bump loadNonce to restart the load effect above.
    Scaffold(
        topBar = {
            MessageReadTopBar(folder, onBack, scope, viewModel, uid, message, error, menuOpen, onGone, busy, snoozeOpen, moveOpen).Content()
        },
    ) { padding ->
        MessageReadScreenBody(
            message, error, loadNonce, fromCache, savedAtMs, note, onReply, onForward, formatted, loadImages,
            senderAutoLoad, viewModel, inlineParts, preview, scope, folder, uid, openExternal, saveLauncher, pendingSave,
        )(padding)
    }

    // Copied into a local so the null check and the dialog's lambdas see the same message.
    val msg = message.value
    if (snoozeOpen.value && msg != null) {
        AlertDialog(
            onDismissRequest = { snoozeOpen.value = false },
            confirmButton = {},
            dismissButton = { MessageReadSnoozeDismissButton(snoozeOpen).Content() },
            title = { MessageReadScreenSnoozeTitle() },
            text = { MessageReadSnoozeOptions(uid, msg, folder, scope, viewModel, onGone, snoozeOpen, busy, error)() },
        )
    }
}

/**
 * A label in muted color followed by its value on one full-width row; the value is semibold when
 * bold is set.
 */
@Composable
internal fun HeaderLine(label: String, value: String, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, color = SentinelMuted, modifier = Modifier.padding(end = 10.dp),
            style = MaterialTheme.typography.labelMedium)
        Text(value, fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium)
    }
}
