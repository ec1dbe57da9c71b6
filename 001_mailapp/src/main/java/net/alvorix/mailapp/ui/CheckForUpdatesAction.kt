package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.UpdateCheck

/**
 * "Check for updates": runs [UpdateCheck.fetch] for the model's version code and turns any failure
 * into [UpdateCheck.Result.Failed].
 */
class CheckForUpdatesAction(private val model: MailViewModel) {
    /**
     * Catches every Throwable, cancellation included; a null message becomes "check failed".
     */
    suspend fun run(): UpdateCheck.Result = try {
        UpdateCheck.fetch(model.updateVersionCode)
    } catch (t: Throwable) {
        UpdateCheck.Result.Failed(t.message ?: "check failed")
    }
}
