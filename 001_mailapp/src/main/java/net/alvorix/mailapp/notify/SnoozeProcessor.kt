package net.alvorix.mailapp.notify

import net.alvorix.mailapp.data.AccountRepository
import net.alvorix.mailapp.data.SecureStoreApi
import net.alvorix.mailapp.data.SettingsStoreApi
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.data.mail.SnoozeLogic

/**
 * Brings snoozed mail back: moves messages whose snooze time has passed from the snoozed
 * folder back to the folder they came from.
 */
object SnoozeProcessor {

    // Returns the number of messages brought back.
    suspend fun processDue(secure: SecureStoreApi, settings: SettingsStoreApi): Int {
        // Without an active account, the stored records are left untouched and nothing counts as
        // brought back.
        val account = AccountRepository(secure).activeAccount() ?: return 0
        val records = SnoozeLogic.decode(settings.snoozeRecordsEncoded)
        if (records.isEmpty()) return 0
        val due = SnoozeLogic.due(records, System.currentTimeMillis())
        if (due.isEmpty()) return 0

        val service = AccountRepository.serviceFor(account)
        // Starts from the full list so that records not yet due survive the write-back below.
        var remaining = records
        var restored = 0
        for (record in due) {
            val moved = try {
                service.moveByMessageId(
                    account.address,
                    account.password,
                    MailRules.snoozedTarget(),
                    record.messageId,
                    record.originFolder,
                )
            } catch (e: Exception) {
                // Keep the record; retry on the next run.
                continue
            }
            // Drop the record whether or not the move succeeded.
            remaining = SnoozeLogic.remove(remaining, record.messageId)
            if (moved) restored++
        }
        service.clearCache()
        // A due record stays stored only if its move threw; a move that returned false is still
        // dropped and is not counted.
        settings.snoozeRecordsEncoded = SnoozeLogic.encode(remaining)
        return restored
    }
}
