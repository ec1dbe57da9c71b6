package net.alvorix.mailapp.notify

import net.alvorix.mailapp.data.AccountRepository
import net.alvorix.mailapp.data.SecureStoreApi
import net.alvorix.mailapp.data.SettingsStoreApi
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.data.mail.SnoozeLogic

/**
 * Moves due snoozed messages through the mail service, then rewrites the remaining records.
 * Returns how many messages were actually moved.
 */
object SnoozeProcessor {

    /**
     * Returns 0 and leaves the stored records untouched when there is no active account, no
     * records, or nothing is due yet.
     */
    suspend fun processDue(secure: SecureStoreApi, settings: SettingsStoreApi): Int {
        val active = AccountRepository(secure).activeAccount() ?: return 0
        val allRecords = SnoozeLogic.decode(settings.snoozeRecordsEncoded)
        if (allRecords.isEmpty()) return 0
        val due = SnoozeLogic.due(allRecords, System.currentTimeMillis())
        if (due.isEmpty()) return 0
        val service = AccountRepository.serviceFor(active)
        // Starts from every record so not-yet-due ones survive; only due records whose move call
        // returned are dropped.
        var remaining = allRecords
        var moved = 0
        for (record in due) {
            try {
                val isMoved = service.moveByMessageId(
                    active.address, active.password,
                    MailRules.snoozedTarget(), record.messageId, record.originFolder
                )
                // Prune it even when the move reported false.
                remaining = SnoozeLogic.remove(remaining, record.messageId)
                // A move that returned false is pruned but not counted.
                if (isMoved) moved++
            } catch (e: Exception) {
                // Leave the record for the next cycle; other due records still proceed.
            }
        }
        // Written once after the loop; records whose move threw stay for the next run.
        settings.setSnoozeRecordsEncoded(SnoozeLogic.encode(remaining))
        return moved
    }
}
