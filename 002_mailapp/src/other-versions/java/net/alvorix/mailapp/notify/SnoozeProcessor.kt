package net.alvorix.mailapp.notify

import net.alvorix.mailapp.data.AccountRepository
import net.alvorix.mailapp.data.SecureStoreApi
import net.alvorix.mailapp.data.SettingsStoreApi
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.data.mail.SnoozeLogic

/**
 * Unsnoozes due messages: moves each due message back into its origin folder and drops its record.
 * Returns how many messages were moved.
 */
object SnoozeProcessor {

    /**
     * Returns 0 without touching settings when there is no active account, no records, or nothing
     * due.
     */
    suspend fun processDue(secure: SecureStoreApi, settings: SettingsStoreApi): Int {
        val repo = AccountRepository(secure)
        val account = repo.activeAccount() ?: return 0
        val records = SnoozeLogic.decode(settings.getSnoozeRecordsEncoded())
        if (records.isEmpty()) return 0
        val due = SnoozeLogic.due(records, System.currentTimeMillis())
        if (due.isEmpty()) return 0
        val service = repo.serviceFor(account)
        var remaining = records
        var moved = 0
        for (r in due) {
            val restored = try {
                service.moveByMessageId(
                    account.address, account.password, MailRules.snoozedTarget(),
                    r.messageId, r.originFolder,
                )
            } catch (_: Exception) {
                // Leave its record so it's retried next time — never lose a snoozed message.
                continue
            }
            // The record is dropped whenever the move call returns, even with false; only an
            // exception keeps it.
            remaining = SnoozeLogic.remove(remaining, r.messageId)
            if (restored) moved++
        }
        // Written once after the loop, keeping records not yet due and those whose move threw.
        settings.setSnoozeRecordsEncoded(SnoozeLogic.encode(remaining))
        return moved
    }
}
