package net.alvorix.mailapp.data.mail

/**
 * Decides what, if anything, to show for **newly arrived** mail.
 *
 * Callers supply the localized title/body templates and do the actual notifying.
 */
object NewMailNotice {

    /** What to show. [uid] is the message's UID, or null for the summary notice. */
    data class Notice(val title: String, val body: String, val uid: Long?)

    class Templates(
        /** Title for the summary notice; [n] = number of new messages. */
        val summaryTitle: (n: Int) -> String,
        /** Body for the summary notice; [from] = sender of the newest message. */
        val summaryBody: (from: String) -> String,
    )

    /**
     * When at most [MAX_INDIVIDUAL] new messages arrived, each one gets its own
     * notice. A burst larger than that collapses to a single summary notice that
     * names the sender of the newest message and carries no UID.
     *
     * @param newSummaries the newly arrived summaries, newest first.
     */
    fun notices(newSummaries: List<MailSummary>, templates: Templates): List<Notice> {
        /**
         * No new mail yields no notice at all, not an empty summary.
         */
        if (newSummaries.isEmpty()) return emptyList()
        /**
         * Exactly MAX_INDIVIDUAL (5) new messages still get one notice each; a sixth collapses the
         * whole burst to a single summary.
         */
        if (newSummaries.size > MAX_INDIVIDUAL) {
            // Relies on the newest-first order, so the summary names the latest sender.
            val newest = newSummaries.first()
            return listOf(
                Notice(
                    title = templates.summaryTitle(newSummaries.size),
                    body = templates.summaryBody(newest.from),
                    uid = null,
                ),
            )
        }
        /**
         * Keeps input order; sender becomes the title and subject the body.
         */
        return newSummaries.map { m -> Notice(title = m.from, body = m.subject, uid = m.uid) }
    }

    const val MAX_INDIVIDUAL = 5
}
