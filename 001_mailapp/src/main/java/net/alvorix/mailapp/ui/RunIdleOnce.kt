package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.mail.IdleWatcher

/** Run a single IDLE wait on the watcher. */
internal fun runIdleOnce(watcher: IdleWatcher) = watcher.idleOnce()
