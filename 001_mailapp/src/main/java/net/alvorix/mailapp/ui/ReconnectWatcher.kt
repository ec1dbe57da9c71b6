package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.MailAccount
import net.alvorix.mailapp.data.mail.IdleWatcher

/** Connect the watcher again with the account's address and password. */
internal fun reconnectWatcher(watcher: IdleWatcher, account: MailAccount) { watcher.connect(account.address, account.password) }
