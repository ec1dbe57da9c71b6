package net.alvorix.mailapp.ui

import kotlinx.coroutines.delay
import net.alvorix.mailapp.data.MailAccount

/**
 * Retries the folder refresh while offline, with backoff (15 s → 45 s → 2 min), stopped as soon as the
 * model is back online or the account was changed.
 */
class FolderRetryAction(
    private val model: MailViewModel,
    private val account: MailAccount,
) {
    suspend fun run() {
        // At most three retries, waiting 180 s in total (15 + 45 + 120).
        val delays = longArrayOf(15_000L, 45_000L, 120_000L)
        for (delayMs in delays) {
            delay(delayMs)
            if (!model.offline) return // back online
            val current = model.account
            // Compared by address, so another MailAccount with the same address keeps retrying.
            if (current == null || current.address != account.address) return // account changed → stop
            model.refreshFolders(account)
            // Checked again so a successful refresh ends without another delay.
            if (!model.offline) return // back online
        }
    }
}
