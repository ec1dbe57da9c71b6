package net.alvorix.mailapp.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.alvorix.mailapp.data.mail.AddressBook
import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.data.mail.MailText
import net.alvorix.mailapp.data.mail.SignatureText

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComposeScreen(
    viewModel: MailViewModel,
    init: ComposeInit,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Texts used in callbacks are resolved here during composition, because stringResource cannot
    // be called from click handlers or coroutines.
    val attachCapText = stringResource(Res.string.compose_attach_cap)
    val attachReadErrorFmt = stringResource(Res.string.compose_attach_read_error)
    val badAddressFmt = stringResource(Res.string.compose_error_bad_address)
    val draftSavedText = stringResource(Res.string.compose_draft_saved)
    val photoNameFmt = stringResource(Res.string.compose_photo_name)
    val snackbar = remember { SnackbarHostState() }
    // A draft is composed as if it came from the drafts target, and the signature below is looked
    // up for that folder.
    val fromFolder = when (init) {
        is ComposeInit.New -> init.fromFolder
        is ComposeInit.Reply -> init.fromFolder
        is ComposeInit.Forward -> init.fromFolder
        is ComposeInit.FromDraft -> MailRules.draftsTarget()
    }
    val ownAddress = viewModel.account?.address.orEmpty()
    // Signatur des Absenderordners.
    val signature = viewModel.signatureFor(fromFolder)
    // The remember has no keys, so the initial model is built once for this screen. Later changes
    // to init or signature do not rebuild it, and user edits are not overwritten.
    val model = remember {
        mutableStateOf(
            when (init) {
                is ComposeInit.New -> ComposeModel(
                    body = SignatureText.forNew("", signature),
                )
                // Antwort: Empfänger, Betreff, Zitat und Thread-Header aus dem Original.
                is ComposeInit.Reply -> {
                    val own = ownAddress.lowercase()
                    val original = init.original
                    val fromAddress = MailText.extractAddress(original.from).lowercase()
                    // Ich antworte auf meine eigene gesendete Mail: Adressaten sind die ORIGINAL-Empfänger
                    // ohne die eigene Adresse; bleibt keiner übrig, der Absender.
                    val toIsSentByMe = fromAddress == own
                    val baseTo = if (toIsSentByMe) {
                        replyRecipientsWithoutOwn(own, original.to).ifEmpty { listOf(original.from) }
                    } else {
                        listOf(original.from)
                    }
                    // „Allen antworten": zusätzlich die übrigen To-/Cc-Empfänger ohne die eigene Adresse,
                    // dedupliziert nach Adresse (erste Schreibweise bleibt, case-insensitiv), sonst leeres CC.
                    val replyTo = if (init.all) {
                        (baseTo + replyRecipientsWithoutOwn(own, original.to))
                            .distinctBy { MailText.extractAddress(it).lowercase() }
                            .joinToString(", ")
                    } else {
                        // For reply-all, baseTo and the filtered To list are merged and
                        // deduplicated by lowercased address, keeping the first spelling. For
                        // example, baseTo ["Ann <a@x>"] plus To ["a@x", "b@y"] gives "Ann <a@x>,
                        // b@y".
                        baseTo.joinToString(", ")
                    }
                    // References become the original References followed by its Message-ID, joined
                    // by a space. For example, "<a@x>" and "<b@x>" give "<a@x> <b@x>". The value
                    // is null when both are blank or missing.
                    ComposeModel(
                        to = replyTo,
                        cc = if (init.all) {
                            // Cc is deduplicated only within itself and is not checked against To,
                            // so an address found in both original fields stays in both.
                            replyRecipientsWithoutOwn(own, original.cc)
                                .distinctBy { MailText.extractAddress(it).lowercase() }
                                .joinToString(", ")
                        } else {
                            ""
                        },
                        subject = MailText.replySubject(original.subject),
                        body = MailText.quoteForReply("", original),
                        sourceMessageId = original.messageId,
                        references = listOfNotNull(
                            original.references?.takeIf { it.isNotBlank() },
                            original.messageId?.takeIf { it.isNotBlank() },
                        ).joinToString(" ").takeIf { it.isNotBlank() },
                    ).let { defaultModel ->
                        defaultModel.copy(body = SignatureText.forReply(defaultModel.body, signature))
                    }
                }
                is ComposeInit.Forward -> ComposeModel(
                    subject = MailText.forwardSubject(init.original.subject),
                    body = MailText.forwardBody("", init.original),
                ).let { defaultModel ->
                    defaultModel.copy(body = SignatureText.forReply(defaultModel.body, signature))
                }
                is ComposeInit.FromDraft -> init.model.copy(
                    body = SignatureText.forNew(init.model.body, signature),
                )
            },
        )
    }
    var m by model
    // Cc/Bcc standardmäßig eingeklappt; Knopf „+ Cc/Bcc“ zeigt sie. Bei bereits befüllten
    // Feldern (Entwurf mit Cc) gleich offen.
    var showCcBcc by remember { mutableStateOf(m.cc.isNotBlank() || m.bcc.isNotBlank()) }
    var error by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    var sentDone by remember { mutableStateOf(false) } // Bestätigungs-Check vor dem Schließen
    var saving by remember { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }
    // Sendeverzögerung: unverschickt bis 0 - dann wirklich senden, vorher abbrechbar.
    var countingDown by remember { mutableStateOf(false) }
    var countdownLeft by remember { mutableStateOf(0) }
    var countdownJob by remember { mutableStateOf<Job?>(null) }
    val sendHaptic = rememberPrimaryHaptic()

    // The model state object is passed, not m, so the coroutine writes attachments into the
    // current value and not into a snapshot taken at launch.
    val picker = rememberFilePicker(
        onPicked = { files ->
            scope.launch { attachPicked(files, attachCapText, model, { error = it }) }
        },
        onReadError = { msg ->
            error = formatText(attachReadErrorFmt, msg)
        },
    )
    // Fotos direkt aufnehmen (plattform-nah)
    val camera = rememberCameraAttach(
        onCaptured = { jpg ->
            scope.launch {
                attachCaptured(jpg, attachCapText, photoNameFmt, model, { error = it })
            }
        },
    )
    val noRecipientText = stringResource(Res.string.compose_no_recipient)

    // Leer bis auf die automatisch eingefügte Signatur und noch nie als Entwurf gespeichert?
    fun isPristine(): Boolean {
        // The signature counts as empty only while its block is still present unchanged in the
        // body. Once a draft has been saved, draftUid is set and the screen is never pristine, so
        // closing it always asks first.
        val bodyWithoutSignature = m.body.replace(SignatureText.block(signature), "").trim()
        return m.to.isBlank() && m.cc.isBlank() && m.bcc.isBlank() && m.subject.isBlank() &&
            bodyWithoutSignature.isBlank() && m.attachments.isEmpty() && m.draftUid == null
    }

    fun doSend() {
        sending = true
        error = null
        scope.launch {
            try {
                viewModel.send(fromFolder, m)
                sending = false
                sentDone = true
                sendHaptic()
                // The 1100 ms pause keeps the "✓ Gesendet" check visible before the screen closes.
                // On failure, sending is reset, so the send button works again.
                delay(1100)
                onDone()
            } catch (e: Exception) {
                error = MailViewModel.friendlyError(e)
                sending = false
            }
        }
    }

    fun cancelSend() {
        countdownJob?.cancel()
        countdownJob = null
        countingDown = false
    }

    fun startSend() {
        // This guard stops a second tap from sending twice or starting a second countdown while
        // one is already running or finished.
        if (sending || sentDone || countingDown) return
        // Clientseitige Vorprüfung der Adressaten: fehlender Empfänger oder die erste
        // ungültige Adresse aus An/Cc/Bcc wird freundlich benannt.
        val problem = if (m.to.isBlank()) {
            noRecipientText
        } else {
            (MailText.parseAddressList(m.to) + MailText.parseAddressList(m.cc) + MailText.parseAddressList(m.bcc))
                .firstOrNull { !MailText.looksLikeAddress(it) }
                ?.let { formatText(badAddressFmt, it) }
        }
        if (problem != null) {
            error = problem
            return
        }
        // Optionale Verzögerung: unverschickt bis 0 + Abbrechen-Leiste,
        // damit ein versehentliches Senden noch eingeholt werden kann.
        val undoSendSeconds = viewModel.settingsStore.undoSendSeconds
        // Zero or a negative setting skips the undo window and sends at once.
        if (undoSendSeconds <= 0) {
            doSend()
            return
        }
        countingDown = true
        countdownLeft = undoSendSeconds
        // With 5 seconds configured, countdownLeft shows 5, 4, 3, 2, 1, one second each, and the
        // send starts after about 5 s. If the job is cancelled during a delay, doSend is never
        // reached.
        countdownJob = scope.launch {
            for (left in undoSendSeconds downTo 1) { countdownLeft = left; delay(1000) }
            countingDown = false
            // The job is cleared before doSend, so cancelSend has nothing left to cancel once
            // sending has begun.
            countdownJob = null
            doSend()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (init is ComposeInit.New) "Neue Nachricht" else "Antworten") },
                navigationIcon = {
                    // Zurück/Abbrechen: bei nicht leeren Entwürfen erst fragen.
                    IconButton(onClick = {
                        error = null
                        if (isPristine()) {
                            onDone()
                        } else {
                            confirmDiscard = true
                        }
                    }) {
                        Text("✕")
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            saving = true; error = null
                            scope.launch {
                                // saving is reset only after the result arrives, and the button
                                // stays disabled while a send or countdown is in progress.
                                viewModel.saveDraft(m)
                                    .onSuccess {
                                        scope.launch { snackbar.showSnackbar(draftSavedText) }
                                        onDone()
                                    }
                                    .onFailure { error = MailViewModel.friendlyError(it) }
                                saving = false
                            }
                        },
                        enabled = !saving && !sending && !countingDown,
                    ) { Text("💾") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        // Adress-Autovervollständigung: Korrespondenten des eigenen Kontos.
        val correspondents = viewModel.correspondentsFor(ownAddress)
        // imePadding keeps the fields above the keyboard, and vertical scrolling lets a long body
        // stay reachable.
        Column(
            Modifier.fillMaxSize().padding(pad).imePadding().verticalScroll(rememberScrollState())
                .padding(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { picker() }) { Text("📎") }
                if (camera != null) {
                    IconButton(onClick = { camera() }) { Text("📷") }
                }
                if (countingDown) {
                    // Abbrechen-Leiste während der Sendeverzögerung.
                    TextButton(onClick = { cancelSend() }) { Text("Abbrechen ${countdownLeft}s") }
                } else if (sentDone) {
                    // Kurzer Bestätigungs-Check vor dem automatischen Schließen.
                    Text(
                        "✓ Gesendet",
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                } else {
                    // While the countdown runs, this button is replaced by the cancel bar. During
                    // a save it stays disabled.
                    IconButton(
                        onClick = { startSend() },
                        enabled = !sending && !saving,
                    ) { Text(if (sending) "…" else "➤") }
                }
            }
            Spacer(Modifier.height(8.dp))
            AddressField(m.to, { m = m.copy(to = it) }, "An", correspondents)
            if (showCcBcc) {
                AddressField(m.cc, { m = m.copy(cc = it) }, "Cc", correspondents)
                Spacer(Modifier.height(6.dp))
                AddressField(m.bcc, { m = m.copy(bcc = it) }, "Bcc", correspondents)
            } else {
                TextButton(onClick = { showCcBcc = true }) { Text("+ Cc/Bcc") }
            }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = m.subject,
                onValueChange = { m = m.copy(subject = it) },
                label = { Text("Betreff") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            // Anhänge, als konkrete Chips je Datei (nicht „📎 N") - antippen entfernt sie.
            if (m.attachments.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                val scrollState = rememberScrollState()
                Row(
                    Modifier.fillMaxWidth()
                        .horizontalScroll(scrollState),
                ) {
                    // Removal is by index, so tapping one of two attachments with the same name
                    // removes only the tapped chip.
                    m.attachments.forEachIndexed { i, (name, _) ->
                        AssistChip(
                            onClick = {
                                m = m.copy(
                                    attachments = m.attachments.filterIndexed { idx, _ -> idx != i },
                                )
                            },
                            label = { Text("📎 $name  ✕") },
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = m.body,
                onValueChange = { v -> m = m.copy(body = v) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 220.dp),
                minLines = 10,
            )
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    if (confirmDiscard) {
        AlertDialog(
            onDismissRequest = { confirmDiscard = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDiscard = false
                    scope.launch {
                        // Discarding also deletes the stored draft on the server when one exists,
                        // then closes the screen.
                        m.draftUid?.let { viewModel.deleteDraft(it) }
                        onDone()
                    }
                }) { Text("Verwerfen") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDiscard = false }) { Text("Weiter bearbeiten") }
            },
            title = { Text("Entwurf verwerfen?") },
            text = {
                Text(
                    when {
                        m.draftUid != null -> "Der gespeicherte Entwurf wird gelöscht."
                        else -> "Der Entwurf ist noch nicht gespeichert und geht verloren."
                    }
                )
            },
        )
    }
}

/** Adressen des Feldes ohne die eigene (kleingeschriebene) Adresse. */
private fun replyRecipientsWithoutOwn(own: String, field: String): List<String> =
    MailText.parseAddressList(field).filter { MailText.extractAddress(it).lowercase() != own }

/**
 * An-/Cc-/Bcc-Feld mit Kontakt-Autovervollständigung.
 * Token-basiert: gesucht wird nach dem aktuellen Token, ein Vorschlag ersetzt genau dieses Token.
 */
@Composable
private fun AddressField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    correspondents: List<AddressBook.Entry>,
) {
    var focused by remember { mutableStateOf(false) }
    // Autovervollständigung: Vorschläge zum getippten Token (lokal, sofort)
    val suggestions = if (focused) AddressBook.suggest(correspondents, AddressBook.currentToken(value))
    else emptyList()
    Box {
        OutlinedTextField(
            value, onValueChange = onValueChange, label = { Text(label) }, singleLine = true,
            modifier = Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused },
        )
        // onDismissRequest does nothing, so the menu closes only when suggestions become empty,
        // that is when focus is lost or the current token matches no entry.
        DropdownMenu(
            expanded = suggestions.isNotEmpty(),
            onDismissRequest = {},
        ) {
            // Choosing a suggestion replaces the current token with the name when it is not blank,
            // and otherwise with the bare address.
            suggestions.forEach { e ->
                DropdownMenuItem(
                    text = {
                        Text(if (e.name.isBlank()) e.address else "${e.name} <${e.address}>")
                    },
                    onClick = {
                        val disp = e.name.ifBlank { e.address }
                        onValueChange(AddressBook.applySuggestion(value, disp))
                    },
                )
            }
        }
    }
}
