/*
 * Runs one IDLE round on the watcher and awaits it.
 */
package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.mail.IdleWatcher

class IdleSessionIdleOnce(private val watcher: IdleWatcher) {
    suspend fun run() {
        watcher.idleOnce()
    }
}
