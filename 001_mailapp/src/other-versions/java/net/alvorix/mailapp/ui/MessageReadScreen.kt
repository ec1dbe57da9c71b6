/*
 * Shows one mail message with all of its interface built in this one function, using delegated
 * state variables. A load effect fetches the message and sets up view and image flags, and a
 * second effect fetches inline images for the live formatted view. The local act helper runs every
 * action that removes the message from the folder (delete, move, snooze): it guards against double
 * taps with busy, refreshes the folders and then leaves through onGone. The body picks between
 * error text, a spinner and the message itself. For a message it draws headers, reply buttons, a
 * formatted, plain or cached body, and attachment cards that can preview, open or save, with
 * dialogs for image preview and snooze choices.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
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
    // Composition-bound scope: the save, attachment and act coroutines launched from it are
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // "Attachment saved" / "Saving the attachment failed" texts.
    val attachmentSaved = stringResource(78)
    val attachmentSaveFailed = stringResource(79)
    val openExternal = rememberExternalFileOpener()

    // Null until the first load succeeds; while it is null and there is no error, the body shows a
    // spinner.
    var message by remember { mutableStateOf<MailMessage?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var formatted by remember { mutableStateOf(false) }
    var loadImages by remember { mutableStateOf(false) }
    var senderAutoLoad by remember { mutableStateOf(false) }
    // Filled once by the inline-image effect and turned into bitmaps for the web view further
    // down.
    var inlineParts by remember { mutableStateOf<Map<String, InlineImages.Part>>(emptyMap()) }

    var menuOpen by remember { mutableStateOf(false) }
    var moveOpen by remember { mutableStateOf(false) }
    var snoozeOpen by remember { mutableStateOf(false) }
    // Set by act while an action runs; it disables the actions button and makes further act calls
    // do nothing.
    var busy by remember { mutableStateOf(false) }
    // Bumped to load the message again.
    var loadNonce by remember { mutableStateOf(0) }
    // When true, the web view, the inline-image fetch and the image buttons are all skipped, and
    // an offline note is shown instead.
    var fromCache by remember { mutableStateOf(false) }
    // Shown through shortenDate in the offline note when the message comes from the cache.
    var savedAtMs by remember { mutableStateOf(0L) }

    // Attachment save/open (platform launchers).
    var pendingSave by remember { mutableStateOf<MailAttachment?>(null) }
    // A non-null bitmap opens the preview dialog; setting it back to null closes the dialog.
    var preview by remember { mutableStateOf<ImageBitmap?>(null) }
    // Shown at the bottom of the message; set here only after an attachment has been saved.
    var note by remember { mutableStateOf<String?>(null) }
    // The pending attachment is cleared first, so a cancelled launcher, with a null writer,
    // forgets it too. Saving needs both a writer and an attachment.
    val saveLauncher = rememberAttachmentSaveLauncher { writer ->
        val att = pendingSave
        pendingSave = null
        if (writer != null && att != null) {
            scope.launch {
                try {
                    // The bytes are fetched and handed to the writer in one step; the success note
                    // is set only if neither step throws.
                    writer(viewModel.attachmentBytes(folder, uid, att))
                    note = attachmentSaved
                } catch (e: Exception) {
                    // The message combines the resource text and the friendly error, as in "<save
                    // failed text>: <reason>". A non-null error replaces the whole body with this
                    // text.
                    error = "$attachmentSaveFailed: ${MailViewModel.friendlyError(e)}"
                }
            }
        }
    }

    // Runs on entry and again whenever folder, uid or loadNonce changes; the retry button in the
    // body bumps loadNonce.
    LaunchedEffect(folder, uid, loadNonce) {
        try {
            val loaded = viewModel.loadMessage(folder, uid)
            message = loaded.message
            fromCache = loaded.fromCache
            savedAtMs = loaded.savedAtMs
            // HTML messages open in the formatted view.
            if (loaded.message.htmlBody != null) formatted = true
            senderAutoLoad = ImagePolicy.shouldAutoLoad(
                loaded.message.from, viewModel.settingsStore.alwaysLoadImageSenders,
            )
            // A sender on the always-load list gets images straight away; otherwise loadImages
            // keeps its earlier value.
            if (senderAutoLoad) loadImages = true
            // Only a fresh, non-cached unread message is marked read locally before the folder
            // list reloads; a cached copy keeps its flag.
            if (!loaded.fromCache && loaded.message.unread) {
                message = loaded.message.copy(unread = false) // optimistic
                viewModel.loadFolders()
            }
        } catch (e: Exception) {
            // With error set, the body shows only this text until something clears it.
            error = MailViewModel.friendlyError(e)
        }
    }

    // Inline `cid:` images only in the formatted, non-cached view, fetched once.
    // A failure leaves the parts empty.
    LaunchedEffect(formatted, message?.uid) {
        val m = message
        // The fetch happens only for an HTML message in the formatted, non-cached view while no
        // parts are held yet. An empty result, from a failure or from a message without parts,
        // allows another try on the next key change.
        if (!formatted || m?.htmlBody == null || inlineParts.isNotEmpty() || fromCache) return@LaunchedEffect
        inlineParts = runCatching { viewModel.inlineImages(folder, uid) }.getOrElse { emptyMap() }
    }

    // Runs an action that takes the message away from this screen, then leaves it.
    fun act(block: suspend () -> Unit) {
        if (!busy) {
            busy = true
            scope.launch {
                try {
                    block()
                    viewModel.loadFolders()
                    onGone()
                } catch (e: Exception) {
                    error = MailViewModel.friendlyError(e)
                } finally {
                    busy = false
                }
            }
        }
    }

    // The top bar holds the folder name, a back button and the actions button with its two
    // drop-down menus.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(folder, maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                navigationIcon = { TextButton(onClick = onBack) { Text("←") } },
                actions = {
                    val cur = message
                    Box {
                        // Disabled until a message is loaded and while an act call is running.
                        TextButton(
                            onClick = { menuOpen = true }, enabled = cur != null && !busy,
                        ) { Text(stringResource(Res.string.message_actions), maxLines = 1) }
                        // Each item closes the menu first. Move and snooze only open their own
                        // menu or dialog; delete runs at once through act.
                        DropdownMenu(menuOpen, { menuOpen = false }) {
                            DropdownMenuItem(text = { Text(stringResource(Res.string.move_to_folder)) },
                                onClick = { menuOpen = false; moveOpen = true })
                            DropdownMenuItem(text = { Text(stringResource(Res.string.snooze_action)) },
                                onClick = { menuOpen = false; snoozeOpen = true })
                            // cur is the message captured when the bar was composed; delete is
                            // skipped if none had loaded.
                            DropdownMenuItem(text = { Text(stringResource(Res.string.delete)) },
                                onClick = {
                                    menuOpen = false
                                    if (cur == null) return@DropdownMenuItem
                                    act { viewModel.delete(folder, uid) }
                                },
                            )
                        }
                        // Anchored in the same Box as the actions button. It lists
                        // viewModel.moveTargets(folder), and a choice closes the menu and moves
                        // the message through act.
                        DropdownMenu(moveOpen, { moveOpen = false }) {
                            viewModel.moveTargets(folder).forEach { target ->
                                DropdownMenuItem(text = { Text(target) },
                                    onClick = {
                                        moveOpen = false
                                        act { viewModel.move(folder, uid, target) }
                                    },
                                )
                            }
                        }
                    }
                },
            )
        },
    ) { padding ->
        val cur = message
        // Bitmaps are rebuilt only when the inlineParts map changes, not on every recomposition.
        val cid = remember(inlineParts) { inlineImageBitmaps(inlineParts) }
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Order matters: an error wins over everything, so a failed save, preview or open also
            // hides the message. The spinner shows only while there is no error and no message.
            when {
                error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        error ?: stringResource(Res.string.load_failed),
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(16.dp),
                    )
                }
                cur == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                else -> SelectionContainer(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                            .padding(vertical = 8.dp),
                    ) {
                        // Each optional header is skipped when null; to and cc are also skipped
                        // when blank.
                        cur.subject?.let {
                            Text(it, style = MaterialTheme.typography.titleLarge)
                            Spacer(Modifier.height(6.dp))
                        }
                        cur.from?.let { HeaderLine(stringResource(Res.string.message_from), it, bold = true) }
                        cur.date?.let { HeaderLine(stringResource(Res.string.message_date), it) }
                        cur.to?.takeIf { it.isNotBlank() }
                            ?.let { HeaderLine(stringResource(Res.string.message_to), it) }
                        cur.cc?.takeIf { it.isNotBlank() }
                            ?.let { HeaderLine(stringResource(Res.string.message_cc), it) }
                        if (cur.attachments.isNotEmpty()) HeaderLine(
                            stringResource(Res.string.attachments_label),
                            cur.attachments.joinToString(", ") {
                                // Each entry is the filename plus the formatted size in
                                // parentheses when a size is known, and the entries are joined
                                // with ", ".
                                it.filename + (it.size?.let { s -> " (${formatBytes(s)})" } ?: "")
                            },
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The Boolean passed to onReply is false for reply and true for
                            // reply-all; forward passes only the message.
                            TextButton(onClick = { onReply(cur, false) }) {
                                Text(stringResource(Res.string.reply_action))
                            }
                            TextButton(onClick = { onReply(cur, true) }) {
                                Text(stringResource(Res.string.reply_all_action))
                            }
                            TextButton(onClick = { onForward(cur) }) {
                                Text(stringResource(Res.string.forward_action))
                            }
                        }
                        Spacer(Modifier.height(12.dp))

                        // The notice appears only when there is neither a plain nor an HTML body.
                        if (cur.body == null && cur.htmlBody == null) {
                            Text(stringResource(Res.string.no_text_body),
                                color = SentinelMuted)
                        } else {
                            // Tells the user that images load automatically for this sender; shown
                            // only for HTML mail.
                            if (cur.htmlBody != null && senderAutoLoad) {
                                Text(
                                    stringResource(Res.string.images_always_for, cur.from ?: ""),
                                    color = SentinelMuted, style = MaterialTheme.typography.bodySmall,
                                )
                                Spacer(Modifier.height(6.dp))
                            }
                            // Formatted web page for HTML mail, otherwise the plain read view.
                            val liveFormatted = formatted && cur.htmlBody != null && !fromCache
                            if (liveFormatted) {
                                HtmlWebView(
                                    html = cur.htmlBody,
                                    loadImages = loadImages,
                                    cid = cid,
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 300.dp),
                                )
                            } else if (cur.readBody == null && cur.body == null &&
                                cur.htmlBody != null && fromCache) {
                                // Offline with only an HTML body cached: offer to load it again.
                                Text(stringResource(Res.string.web_page_needs_network),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Spacer(Modifier.height(6.dp))
                                // Clearing error and bumping loadNonce makes the load effect fetch
                                // the message again.
                                OutlinedButton(onClick = { error = null; loadNonce++ }) {
                                    Text(stringResource(Res.string.loading))
                                }
                            } else {
                                // Prefers readBody, then body, then an empty string, which covers
                                // a message that has only HTML but is not formatted yet.
                                QuotedReadView(
                                    body = cur.readBody ?: cur.body ?: "",
                                    attribution = cur.readAttribution,
                                )
                            }
                            // Shown only for live HTML that is not yet fully shown. For example,
                            // formatted with images off gives the two image buttons; not formatted
                            // gives the formatted-view button; formatted with images on gives
                            // nothing.
                            if (cur.htmlBody != null && !fromCache && (!formatted || !loadImages)) {
                                if (!formatted) {
                                    // Setting formatted also restarts the inline-image effect,
                                    // because formatted is one of its keys.
                                    TextButton(onClick = {
                                        formatted = true
                                    }) { Text(stringResource(Res.string.view_htm)) }
                                } else {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Sets only this screen's flag; the sender stays off the
                                        // always-load list.
                                        OutlinedButton(onClick = {
                                            loadImages = true
                                        }) { Text(stringResource(Res.string.load_images_once)) }
                                        TextButton(onClick = {
                                            scope.launch {
                                                try {
                                                    // The sender is stored first; the flags change only
                                                    // if that succeeds, and a failure shows the error
                                                    // instead.
                                                    viewModel.allowImagesFromSender(cur.from)
                                                    senderAutoLoad = true
                                                    loadImages = true
                                                } catch (e: Exception) {
                                                    error = MailViewModel.friendlyError(e)
                                                }
                                            }
                                        }) { Text(stringResource(Res.string.always_load_for_sender)) }
                                    }
                                }
                            } else if (fromCache) {
                                // Tells the user the message is a cached copy and when it was
                                // saved.
                                Text(stringResource(Res.string.offline_showing_cached, shortenDate(savedAtMs)),
                                    color = SentinelMuted, style = MaterialTheme.typography.bodySmall)
                            }
                        }

                        if (cur.attachments.isNotEmpty()) {
                            Spacer(Modifier.height(16.dp))
                            // Each card keeps its own attBusy flag, so a slow fetch disables only
                            // that card's buttons.
                            cur.attachments.forEach { att ->
                                var attBusy by remember { mutableStateOf(false) }
                                BorderBox(Modifier.fillMaxWidth()) {
                                    Column {
                                        Text(att.filename, fontWeight = FontWeight.SemiBold)
                                        Text(
                                            "${att.mimeType}${att.size?.let { " · ${formatBytes(it)}" } ?: ""}",
                                            color = SentinelMuted,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                        Row(
                                            verticalAlignment = Alignment.CenterVertically,
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                        ) {
                                            // A Preview button appears only for image/ types when
                                            // canPreviewImages is true. Otherwise a 1 dp spacer
                                            // takes its place, so SpaceBetween still pushes Open
                                            // and Save to the right.
                                            if (att.mimeType.startsWith("image/") && canPreviewImages) {
                                                TextButton(
                                                    onClick = {
                                                        scope.launch {
                                                            // attBusy is checked again inside the coroutine as
                                                            // well as through enabled, and the old error is
                                                            // cleared before the fetch.
                                                            if (attBusy) return@launch
                                                            attBusy = true; error = null
                                                            try {
                                                                // A decoded bitmap opens the preview dialog at the
                                                                // bottom of the screen; any failure sets error
                                                                // instead.
                                                                preview = toImageBitmap(
                                                                    viewModel.attachmentBytes(folder, uid, att),
                                                                )
                                                            } catch (e: Exception) {
                                                                error = MailViewModel.friendlyError(e)
                                                            } finally {
                                                                attBusy = false
                                                            }
                                                        }
                                                    },
                                                    enabled = !attBusy,
                                                ) { Text(if (attBusy) stringResource(Res.string.loading)
                                                else stringResource(Res.string.preview)) }
                                            } else Spacer(Modifier.width(1.dp))
                                            Row {
                                                TextButton(
                                                    onClick = {
                                                        scope.launch {
                                                            if (attBusy) return@launch
                                                            attBusy = true; error = null
                                                            try {
                                                                // The fetched bytes go to the platform opener
                                                                // together with the filename and MIME type.
                                                                openExternal(
                                                                    viewModel.attachmentBytes(folder, uid, att),
                                                                    att.filename, att.mimeType,
                                                                )
                                                            } catch (e: Exception) {
                                                                error = MailViewModel.friendlyError(e)
                                                            } finally {
                                                                attBusy = false
                                                            }
                                                        }
                                                    },
                                                    enabled = !attBusy,
                                                ) {
                                                    Text(stringResource(Res.string.open), maxLines = 1)
                                                }
                                                // pendingSave must be set before the launcher opens,
                                                // because its callback reads and clears it.
                                                TextButton(
                                                    onClick = {
                                                        pendingSave = att
                                                        saveLauncher(att.filename)
                                                    },
                                                    enabled = !attBusy,
                                                ) { Text(stringResource(Res.string.action_save)) }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The note stays below the attachments until something changes it; nothing
                        // on this screen clears it.
                        note?.let {
                            Spacer(Modifier.height(8.dp))
                            Text(it, color = SentinelMuted, style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.height(24.dp))
                    }
                }
            }

            // Drawn over the body; both dismissing the dialog and the Close button clear preview.
            preview?.let { bitmap ->
                AlertDialog(
                    onDismissRequest = { preview = null },
                    confirmButton = {
                        TextButton(onClick = { preview = null }) { Text(stringResource(Res.string.close)) }
                    },
                    text = { Image(bitmap, contentDescription = null) },
                )
            }
        }
    }

    // Needs both the open flag and a loaded message; the message is captured so the snooze call
    // uses it.
    if (snoozeOpen && message != null) {
        val msg = message!!
        AlertDialog(
            onDismissRequest = { snoozeOpen = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { snoozeOpen = false }) { Text(stringResource(Res.string.cancel)) }
            },
            title = { Text(stringResource(Res.string.snooze_action)) },
            text = {
                Column {
                    // snoozeOptions supplies label and time pairs. A choice closes the dialog and
                    // snoozes through act, which then leaves the screen.
                    snoozeOptions().forEach { (label, atMs) ->
                        TextButton(onClick = {
                            snoozeOpen = false
                            act { viewModel.snooze(folder, uid, msg, atMs) }
                        }) { Text(label) }
                    }
                }
            },
        )
    }
}

/**
 * A muted label followed by its value on one full-width row; bold makes the value semibold.
 */
@Composable
private fun HeaderLine(label: String, value: String, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, color = SentinelMuted, modifier = Modifier.padding(end = 10.dp),
            style = MaterialTheme.typography.labelMedium)
        Text(value, fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium)
    }
}
