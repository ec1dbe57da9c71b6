package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.MailAccount

/**
 * Records the inbox's current high-water mark as seen: `lastSeenInboxUid` is reset when the UIDVALIDITY
 * changed, otherwise only moved forward. Failures are ignored.
 */
class MarkInboxSeenAction(
    private val model: MailViewModel,
    private val account: MailAccount,
) {
    suspend fun run() {
        try {
            val (validity, maxUid) = model.requireService().inboxState(account.address, account.password)
            when {
                // A new UIDVALIDITY makes old UIDs meaningless, so the mark is replaced even if it
                // goes down.
                validity != model.settingsStore.lastSeenInboxUidValidity -> {
                    model.settingsStore.lastSeenInboxUidValidity = validity
                    model.settingsStore.lastSeenInboxUid = maxUid
                }
                // With the same validity, keep the larger UID so the mark never moves back.
                maxUid > model.settingsStore.lastSeenInboxUid -> model.settingsStore.lastSeenInboxUid = maxUid
            }
        } catch (_: Throwable) { }
    }
}
