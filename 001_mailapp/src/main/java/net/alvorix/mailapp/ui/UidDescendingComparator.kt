package net.alvorix.mailapp.ui

import kotlin.comparisons.compareValues
import net.alvorix.mailapp.data.mail.MailSummary

// Newest first: orders summaries by descending UID.
class UidDescendingComparator : Comparator<MailSummary> {
    /**
     * The arguments are swapped, so uid 9 sorts before uid 3.
     */
    override fun compare(a: MailSummary, b: MailSummary): Int = compareValues(b.uid, a.uid)
}
