/*
 * Reconnects the IDLE watcher with the account's address and password, making the same call as
 * IdleSessionConnect.
 */
package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.MailAccount
import net.alvorix.mailapp.data.mail.IdleWatcher

class IdleSessionReconnect(
    private val watcher: IdleWatcher,
    private val account: MailAccount,
) {
    suspend fun run() {
        watcher.connect(account.address, account.password)
    }
}
