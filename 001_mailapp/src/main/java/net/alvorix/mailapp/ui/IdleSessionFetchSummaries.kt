/*
 * Fetches summaries of new mail from the IDLE watcher for the UID range a NewMail decision
 * carries.
 */
package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.mail.IdleLogic
import net.alvorix.mailapp.data.mail.IdleWatcher
import net.alvorix.mailapp.data.mail.MailSummary

class IdleSessionFetchSummaries(
    private val watcher: IdleWatcher,
    private val decision: IdleLogic.Decision,
) {
    /**
     * Precondition: decision must be NewMail, since any other decision throws ClassCastException
     * at the cast.
     */
    suspend fun run(): List<MailSummary> =
        watcher.fetchNewSummaries(
            (decision as IdleLogic.Decision.NewMail).fromUidExclusive,
            decision.maxUid,
            25,
        )
}
