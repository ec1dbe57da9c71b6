package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.MailAccount
import net.alvorix.mailapp.data.mail.IdleWatcher

/**
 * Opens the IMAP IDLE session's connection with the account's credentials.
 */
class IdleSessionConnect(
    private val watcher: IdleWatcher,
    private val account: MailAccount,
) {
    /**
     * Any connect failure reaches the caller; nothing is caught here.
     */
    suspend fun run() {
        watcher.connect(account.address, account.password)
    }
}
