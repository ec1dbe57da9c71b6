/*
 * Returns the watcher's inbox state as a pair of longs, unchanged.
 */
package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.mail.IdleWatcher

class IdleSessionInboxState(private val watcher: IdleWatcher) {
    suspend fun run(): Pair<Long, Long> = watcher.inboxState()
}
