package net.alvorix.mailapp.ui

import kotlinx.coroutines.Job
import net.alvorix.mailapp.data.mail.MailSummary

/**
 * A pending swipe-archive / swipe-delete. [job] is the delayed commit.
 */
internal data class PendingSwipe(
    val summary: MailSummary,
    val kind: Kind,
    val job: Job,
) {
    /**
     * Equality includes the job, so two swipes with different jobs are never equal.
     */
    enum class Kind { ARCHIVE, DELETE }
}
