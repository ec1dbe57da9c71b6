package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.MailText
import net.alvorix.mailapp.data.mail.SignatureText

/*
 * The compose screen's actions, hoisted out of ComposeScreen so that its pieces
 * (ComposeScreenBackButton, ComposeScreenBody, RunUndoCountdown) can call them with the
 * screen's state objects.
 */

/** Fills a format template such as "Photo %1\$s.jpg" with [args]. */
internal fun formatText(template: String, vararg args: Any?): String = String.format(template, *args)

@JvmName("formatTemplate")
internal fun String.formatText(vararg args: Any?): String = String.format(this, *args)

// Leer bis auf die automatisch eingefügte Signatur und noch nie als Entwurf gespeichert?
internal fun isPristine(signature: String, model: MutableState<ComposeModel>): Boolean {
    val m = model.value
    // The signature counts as empty only while its block is still present unchanged in the
    // body. Once a draft has been saved, draftUid is set and the screen is never pristine, so
    // closing it always asks first.
    val bodyWithoutSignature = m.body.replace(SignatureText.block(signature), "").trim()
    return m.to.isBlank() && m.cc.isBlank() && m.bcc.isBlank() && m.subject.isBlank() &&
        bodyWithoutSignature.isBlank() && m.attachments.isEmpty() && m.draftUid == null
}

internal fun doSend(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    viewModel: MailViewModel,
    fromFolder: String,
    sendHaptic: () -> Unit,
    onDone: () -> Unit,
    model: MutableState<ComposeModel>,
    sentDone: MutableState<Boolean>,
) {
    sending.value = true
    error.value = null
    scope.launch {
        try {
            viewModel.send(fromFolder, model.value)
            sending.value = false
            sentDone.value = true
            sendHaptic()
            // The 1100 ms pause keeps the "✓ Gesendet" check visible before the screen closes.
            // On failure, sending is reset, so the send button works again.
            delay(1100)
            onDone()
        } catch (e: Exception) {
            error.value = MailViewModel.friendlyError(e)
            sending.value = false
        }
    }
}

internal fun cancelSend(countdownJob: MutableState<Job?>, countingDown: MutableState<Boolean>) {
    countdownJob.value?.cancel()
    countdownJob.value = null
    countingDown.value = false
}

internal fun startSend(
    viewModel: MailViewModel,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    sentDone: MutableState<Boolean>,
    countingDown: MutableState<Boolean>,
    noRecipientText: String,
    badAddressFmt: String,
    model: MutableState<ComposeModel>,
    error: MutableState<String?>,
    fromFolder: String,
    sendHaptic: () -> Unit,
    onDone: () -> Unit,
    countdownLeft: MutableState<Int>,
    countdownJob: MutableState<Job?>,
) {
    // This guard stops a second tap from sending twice or starting a second countdown while
    // one is already running or finished.
    if (sending.value || sentDone.value || countingDown.value) return
    val m = model.value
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
        error.value = problem
        return
    }
    // Optionale Verzögerung: unverschickt bis 0 + Abbrechen-Leiste,
    // damit ein versehentliches Senden noch eingeholt werden kann.
    val undoSendSeconds = viewModel.settingsStore.undoSendSeconds
    // Zero or a negative setting skips the undo window and sends at once.
    if (undoSendSeconds <= 0) {
        doSend(scope, sending, error, viewModel, fromFolder, sendHaptic, onDone, model, sentDone)
        return
    }
    countingDown.value = true
    countdownLeft.value = undoSendSeconds
    // If the job is cancelled during the countdown, doSend is never reached.
    countdownJob.value = scope.launch {
        runUndoCountdown(
            undoSendSeconds, countdownLeft, countingDown, countdownJob, scope, sending, error,
            viewModel, fromFolder, sendHaptic, onDone, model, sentDone,
        )
    }
}
