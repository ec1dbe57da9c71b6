package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import net.alvorix.mailapp.data.mail.ComposeModel

/**
 * Delays the actual send by [waitSeconds], updating [countdownLeft] each
 * 200 ms tick with the remaining whole seconds. If the job is cancelled during
 * the wait, the cancellation propagates out of [delay] and the send is skipped.
 * After the wait expires, [doSend] fires the real send.
 */
suspend fun runUndoCountdown(
    waitSeconds: Int,
    countdownLeft: MutableState<Int>,
    countingDown: MutableState<Boolean>,
    countdownJob: MutableState<Job?>,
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
    // The Long multiply avoids Int overflow; waitSeconds ≤ 0 skips the loop and sends at once.
    val totalMs = waitSeconds * 1000L
    val tickMs = 200L
    var elapsedMs = 0L
    // With waitSeconds = 3 this runs 15 ticks of 200 ms; 1000 is a multiple of 200, so elapsedMs
    // lands exactly on totalMs.
    while (elapsedMs < totalMs) {
        delay(tickMs)
        elapsedMs += tickMs
        countdownLeft.value = UndoSendLogic.remainingSeconds(waitSeconds, elapsedMs)
    }
    // Countdown expired, fire the send
    countingDown.value = false
    // Countdown state is cleared before doSend, so it no longer reads as counting while the send
    // runs.
    countdownJob.value = null
    doSend(
        scope = scope,
        sending = sending,
        error = error,
        viewModel = viewModel,
        fromFolder = fromFolder,
        sendHaptic = sendHaptic,
        onDone = onDone,
        model = model,
        sentDone = sentDone,
    )
}
