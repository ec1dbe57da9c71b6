package net.alvorix.mailapp.ui

import kotlin.coroutines.cancellation.CancellationException
import net.alvorix.mailapp.data.UpdateCheck

/**
 * "Check for updates": runs [UpdateCheck.fetch] for the model's version code and turns any failure
 * into [UpdateCheck.Result.Failed].
 */
class CheckForUpdatesAction(private val model: MailViewModel) {
    /**
     * Catches every Throwable but cancellation, which is passed on; a null message becomes
     * "check failed".
     */
    suspend fun run(): UpdateCheck.Result = try {
        UpdateCheck.fetch(model.updateVersionCode)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        UpdateCheck.Result.Failed(t.message ?: "check failed")
    }
}
