/*
 * Builds the mail compose screen for a new mail, a reply, a forward or a reopened draft, and
 * offers an address field with contact suggestions. ComposeScreen seeds one ComposeModel from the
 * ComposeInit variant and adds the signature of the sender folder. It then hands the model and its
 * state flags as MutableState objects to helper composables for the top bar, the body and the
 * discard dialog. These helpers read and write the same state, so a change made in one shows in
 * the others on the next recomposition.
 */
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
import androidx.compose.ui.window.PopupProperties

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.alvorix.mailapp.data.mail.AddressBook
import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.data.mail.MailText
import net.alvorix.mailapp.data.mail.SignatureText

/**
 * Entry point of the compose screen; onDone is passed to the helpers, which call it to close the
 * screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComposeScreen(
    viewModel: MailViewModel,
    init: ComposeInit,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Texts are resolved here during composition because stringResource is composable, while the
    // coroutines and callbacks that use them are not.
    val attachCapText = stringResource(Res.string.compose_attach_cap)
    val attachReadErrorFmt = stringResource(Res.string.compose_attach_read_error)
    val badAddressFmt = stringResource(Res.string.compose_error_bad_address)
    val draftSavedText = stringResource(Res.string.compose_draft_saved)
    val photoNameFmt = stringResource(Res.string.compose_photo_name)
    val snackbar = remember { SnackbarHostState() }
    // A reopened draft has no origin folder of its own, so the drafts target is used, and the
    // signature is chosen for that folder.
    val fromFolder = when (init) {
        is ComposeInit.New -> init.fromFolder
        is ComposeInit.Reply -> init.fromFolder
        is ComposeInit.Forward -> init.fromFolder
        is ComposeInit.FromDraft -> MailRules.draftsTarget()
    }
    // With no account this is empty, so the reply filters below drop only entries whose extracted
    // address is empty.
    val ownAddress = viewModel.account?.address.orEmpty()
    // Signatur des Absenderordners.
    val signature = viewModel.signatureFor(fromFolder)
    // remember has no keys, so the model is built once per composition; a later change to init or
    // to the signature does not rebuild it.
    val model = remember {
        mutableStateOf(
            when (init) {
                is ComposeInit.New -> ComposeModel(
                    body = SignatureText.forNew("", signature),
                )
                // Antwort: Empfänger, Betreff, Zitat und Thread-Header aus dem Original.
                is ComposeInit.Reply -> {
                    // Addresses are compared in lower case, so "Me@X" and "me@x" count as the same
                    // sender.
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
                        // A plain reply gets only baseTo and leaves Cc empty.
                        baseTo.joinToString(", ")
                    }
                    // references joins the original references and its message id with a space;
                    // for "<a>" and "<b>" it is "<a> <b>", and it is null when both are blank. The
                    // quote is built first, then the signature is placed into that body.
                    ComposeModel(
                        to = replyTo,
                        cc = if (init.all) {
                            // Reply all keeps the original Cc without the own address,
                            // deduplicated the same way as To.
                            replyRecipientsWithoutOwn(own, original.cc)
                                .distinctBy { MailText.extractAddress(it).lowercase() }
                                .joinToString(", ")
                        } else {
                            ""
                        },
                        subject = MailText.replySubject(original.subject),
                        body = MailText.quoteForReply("", original),
                        inReplyTo = original.messageId,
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
    // Reading m subscribes this composable to the model; assigning m replaces the whole
    // ComposeModel.
    var m by model
    // Cc/Bcc standardmäßig eingeklappt; Knopf „+ Cc/Bcc“ zeigt sie. Bei bereits befüllten
    // Feldern (Entwurf mit Cc) gleich offen.
    val showCcBcc = remember { mutableStateOf(m.cc.isNotBlank() || m.bcc.isNotBlank()) }
    // Holds the message shown to the user; the attachment callbacks below set it.
    val error = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val sentDone = remember { mutableStateOf(false) } // Bestätigungs-Check vor dem Schließen
    // True while a draft save runs; passed to both top bar and body.
    val saving = remember { mutableStateOf(false) }
    // Setting this to true from the top bar opens the discard dialog below.
    val confirmDiscard = remember { mutableStateOf(false) }
    // Sendeverzögerung: unverschickt bis 0 - dann wirklich senden, vorher abbrechbar.
    val countingDown = remember { mutableStateOf(false) }
    // Remaining steps of the send delay; the send goes out only when it reaches zero.
    val countdownLeft = remember { mutableStateOf(0) }
    // Kept in state so the running countdown coroutine outlives recomposition and can be cancelled
    // before the mail is sent.
    val countdownJob = remember { mutableStateOf<Job?>(null) }
    // Haptic feedback handle passed to the body for the send action.
    val sendHaptic = rememberPrimaryHaptic()

    // Picked files are added in a coroutine on the screen scope, with attachCapText for the size
    // cap. Read failures are formatted into error instead.
    val picker = rememberFilePicker(
        onPicked = { files ->
            scope.launch { addPickedAttachments(files, attachCapText, model, error) }
        },
        onReadError = { msg ->
            error.value = formatText(attachReadErrorFmt, msg)
        },
    )
    // Fotos direkt aufnehmen (plattform-nah)
    val camera = rememberCameraAttach(
        onCaptured = { jpg ->
            scope.launch {
                // photoNameFmt names the captured JPEG before it is attached under the same cap as
                // picked files.
                attachPhoto(jpg, attachCapText, photoNameFmt, model, error)
            }
        },
    )
    // Resolved here for the same reason as the texts above and passed to the body for its send
    // check.
    val noRecipientText = stringResource(Res.string.compose_no_recipient)

    // Each helper returns a composable lambda that is called at once; the body lambda also
    // receives the scaffold padding. camera can be null, and an empty action is passed then.
    Scaffold(
        topBar = {
            ComposeScreenContent(
                init, signature, onDone, model, confirmDiscard, scope, viewModel, draftSavedText,
                saving, sending, countingDown, snackbar, error,
            )()
        },
        snackbarHost = { ComposeScreenSnackbar(snackbar)() },
    ) { pad ->
        ComposeScreenBody(
            fromFolder, ownAddress, viewModel, noRecipientText, badAddressFmt, scope, sendHaptic, onDone,
            model, showCcBcc, picker, camera ?: {}, error, countingDown, countdownLeft, countdownJob,
            sending, saving, sentDone,
        )(pad)
    }

    // The dialog is composed only while the flag is set, and dismissing it clears the flag without
    // discarding.
    if (confirmDiscard.value) {
        AlertDialog(
            onDismissRequest = { confirmDiscard.value = false },
            confirmButton = { ConfirmDiscardButton(scope, viewModel, onDone, confirmDiscard, model, error)() },
            dismissButton = { CancelDiscardButton(confirmDiscard)() },
            title = ComposeScreenSingletons.discardDialogTitle,
            text = {
                Text(
                    when {
                        // A non-null draftUid means a saved draft is open, so the dialog uses the
                        // text for discarding a draft.
                        m.draftUid != null -> stringResource(R.string.compose_discard_body_draft)
                        else -> stringResource(R.string.compose_discard_body_new)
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
internal fun AddressField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    correspondents: List<AddressBook.Entry>,
) {
    // Suggestions are computed only while the field has focus, so leaving the field closes the
    // menu.
    var focused by remember { mutableStateOf(false) }
    // Autovervollständigung: Vorschläge zum getippten Token (lokal, sofort)
    val suggestions = if (focused) AddressBook.suggest(correspondents, AddressBook.currentToken(value))
    else emptyList()
    // The Box anchors the dropdown to the text field.
    Box {
        // The focus callback keeps focused in step with the field, which decides whether
        // suggestions are computed.
        OutlinedTextField(
            value, onValueChange = onValueChange, label = { AddressFieldLabel(label) }, singleLine = true,
            modifier = Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused },
        )
        // onDismissRequest does nothing, so the menu closes only when suggestions become empty,
        // that is when focus is lost or the current token matches no entry.
        // The menu does not take focus, so typing goes on in the field while suggestions show.
        DropdownMenu(
            expanded = suggestions.isNotEmpty(),
            onDismissRequest = {},
            properties = PopupProperties(focusable = false),
        ) {
            // Choosing a suggestion replaces the current token with the entry's display text.
            AddressFieldMenu(suggestions, onValueChange, value)
        }
    }
}
