/*
 * Renders the read view of one mail message from state objects and callbacks that the caller owns
 * and passes in. Each pass reads the message and error states and picks one of three layouts: a
 * full-screen error with a retry button, a loading spinner, or a scrolling column. That column
 * holds the headers, the reply actions, the HTML and image toggles, the body, an attachment
 * preview and the attachment list. The view changes nothing directly: buttons write back into the
 * shared states or call the supplied callbacks, and the next recomposition reflects the change.
 * Attachment opening runs on the given coroutine scope and reports through the preview and error
 * states.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.alvorix.mailapp.data.mail.ImagePolicy
import net.alvorix.mailapp.data.mail.InlineImages
import net.alvorix.mailapp.data.mail.MailAttachment
import net.alvorix.mailapp.data.mail.MailMessage
import net.alvorix.mailapp.ui.theme.sentinelMuted
import net.alvorix.mailapp.ui.theme.sentinelSurfaceTop

/**
 * Every field is either a Compose MutableState or a callback. Reading a state's value inside
 * invoke subscribes this composable to it, so writes from the buttons here or from the caller
 * trigger recomposition.
 */
internal class MessageReadScreenBody(
    private val messageState: MutableState<MailMessage?>,
    private val errorState: MutableState<String?>,
    private val loadNonceState: MutableState<Int>,
    private val fromCacheState: MutableState<Boolean>,
    private val savedAtMsState: MutableState<Long>,
    private val noteState: MutableState<String?>,
    private val onReply: (MailMessage, Boolean) -> Unit,
    private val onForward: (MailMessage) -> Unit,
    private val formattedState: MutableState<Boolean>,
    private val loadImagesState: MutableState<Boolean>,
    private val senderAutoLoadState: MutableState<Boolean>,
    private val viewModel: MailViewModel,
    private val inlinePartsState: MutableState<Map<String, InlineImages.Part>>,
    private val previewState: MutableState<ImageBitmap?>,
    private val scope: CoroutineScope,
    private val folder: String,
    private val uid: Long,
    private val openAttachmentExternal: (String, String, ByteArray) -> Unit,
    private val saveLauncher: (String) -> Unit,
    private val pendingSaveState: MutableState<MailAttachment?>,
) {
    /**
     * Callers apply the scaffold padding here, and each of the three branches passes it on to its
     * root modifier.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        val msg = messageState.value
        val errVal = errorState.value
        // The error takes over the screen only while no message is loaded. Once a message is
        // shown, a later error appears inline under the headers instead.
        if (errVal != null && msg == null) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(errVal, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(14.dp))
                    // Clearing the error while msg is still null drops the next frame into the
                    // spinner branch. Bumping loadNonceState is the only reload signal this class
                    // sends. For example, a nonce of 2 becomes 3.
                    Button(onClick = { errorState.value = null; loadNonceState.value = loadNonceState.value + 1 }) { Text(stringResource(R.string.retry)) }
                }
            }
            return
        }
        // No message and no error means the load is still pending.
        if (msg == null) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
            return
        }

        // The whole column scrolls as one unit, so a long body, the preview and the attachment
        // list share a single scroll position.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
        ) {
            // Banner shown when the message was loaded from the offline cache.
            if (fromCacheState.value) {
                // The banner text includes the saved time, formatted by savedAtLabel from
                // savedAtMsState.
                Surface(modifier = Modifier.fillMaxWidth(), color = sentinelSurfaceTop) {
                    Text(
                        stringResource(R.string.offline_cache_banner, savedAtLabel(savedAtMsState.value)),
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 9.dp),
                    )
                }
            }
            Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
                Text(msg.subject, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(10.dp))
                HeaderLine(stringResource(R.string.header_from), msg.from, bold = true)
                HeaderLine(stringResource(R.string.header_to), msg.to)
                // Cc is skipped when it is empty or only whitespace, while To and Date are always
                // shown.
                if (msg.cc.isNotBlank()) HeaderLine(stringResource(R.string.header_cc), msg.cc)
                HeaderLine(stringResource(R.string.header_date), msg.dateText)
                // The error here is the one kept beside a loaded message, such as a failed
                // attachment open.
                errorState.value?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                noteState.value?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = sentinelMuted)
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f))

            // Reply, reply-all and forward actions.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The Boolean tells onReply whether to reply to all: false for Reply, true for
                // Reply all.
                OutlinedButton(onClick = { onReply(msg, false) }) { Text(stringResource(R.string.reply)) }
                OutlinedButton(onClick = { onReply(msg, true) }) { Text(stringResource(R.string.reply_all)) }
                OutlinedButton(onClick = { onForward(msg) }) { Text(stringResource(R.string.forward)) }
            }

            // HTML mail: toggle between the formatted and the plain-text view.
            msg.htmlBody?.let {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The label composable reads formattedState too, so its text follows the flip.
                    OutlinedButton(onClick = { formattedState.value = !formattedState.value }) { with(MessageReadFormatToggleLabel(formattedState)) { Content() } }
                    // Manual image toggle, offered while images are off.
                    if (formattedState.value && !loadImagesState.value) {
                        OutlinedButton(onClick = { loadImagesState.value = true }) {
                            Text(stringResource(R.string.load_images))
                        }
                    }
                }
                // Offer to always load images from this sender.
                if (formattedState.value && !senderAutoLoadState.value && !loadImagesState.value) {
                    Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp)) {
                        Text(
                            stringResource(R.string.sender_auto_load_hint),
                            color = sentinelMuted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // ImagePolicy.remember receives the current sender list and msg.from, and
                        // its result is written back to the settings store. The two local states
                        // are set as well, so this message reacts at once without rereading the
                        // settings.
                        TextButton(onClick = {
                            viewModel.settingsStore.alwaysLoadImageSenders = ImagePolicy.remember(
                                viewModel.settingsStore.alwaysLoadImageSenders, msg.from,
                            )
                            senderAutoLoadState.value = true
                            loadImagesState.value = true
                        }) { Text(stringResource(R.string.sender_always_load)) }
                    }
                }
                // Shown once images were requested for this message.
                if (formattedState.value && loadImagesState.value) {
                    // This text depends only on the two flags and stays visible as long as both
                    // remain true.
                    Text(
                        stringResource(R.string.loading),
                        color = sentinelMuted,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
                    )
                }
            }

            // Formatted HTML view, or the body as selectable plain text.
            if (formattedState.value && msg.htmlBody != null) {
                // The inline part map and the image flag are passed alongside the HTML, so the
                // view can resolve embedded parts and decide whether to fetch images.
                FormattedMailView(
                    html = msg.htmlBody,
                    inline = inlinePartsState.value,
                    loadImages = loadImagesState.value,
                )
            } else {
                // SelectionContainer lets the reader select and copy the plain body. It is also
                // the fallback for HTML mail while the formatted view is off.
                SelectionContainer { MessageReadBody(msg).Content() }
            }

            // previewState is filled by the attachment opener, so a preview appears here, under
            // the body, after an attachment is opened.
            previewState.value?.let {
                Image(
                    bitmap = it,
                    contentDescription = stringResource(R.string.preview),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp),
                )
            }

            if (msg.attachments.isNotEmpty()) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f))
                Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp)) {
                    Text(stringResource(R.string.attachments), style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    // Each attachment gets one row: a wide open button that takes the spare width
                    // through weight(1f), and a save icon.
                    for (att in msg.attachments) {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            OutlinedButton(
                                onClick = { scope.launch { MessageReadAttachmentOpener(viewModel, folder, uid, att, openAttachmentExternal, previewState, errorState).open() } },
                                modifier = Modifier.weight(1f),
                            ) { with(MessageReadAttachmentLabel(att)) { Content() } }
                            // The attachment is stored in pendingSaveState before saveLauncher is
                            // called with its file name, so it is already recorded by the time the
                            // launcher's result comes back.
                            IconButton(onClick = { pendingSaveState.value = att; saveLauncher(att.fileName) }) {
                                Icon(Icons.Filled.Save, contentDescription = stringResource(R.string.save))
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
            // Bottom spacing keeps the last attachment row clear of the screen edge when scrolled
            // to the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
