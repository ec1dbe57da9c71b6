package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.mail.IdleWatcher

/** Read the inbox state reported by the watcher. */
internal fun readInboxState(watcher: IdleWatcher): Pair<Long, Long> = watcher.inboxState()
