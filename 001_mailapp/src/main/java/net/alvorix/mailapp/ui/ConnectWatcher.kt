package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.MailAccount
import net.alvorix.mailapp.data.mail.IdleWatcher

/** Connect the watcher with the account's address and password. */
internal fun connectWatcher(watcher: IdleWatcher, account: MailAccount) { watcher.connect(account.address, account.password) }
