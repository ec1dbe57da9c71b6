package net.alvorix.mailapp.data.mail

import java.util.Comparator

/**
 * Orders [MailSummary] newest-first, highest UID first.
 */
internal object MailSummaryUidDescending : Comparator<MailSummary> {
    /**
     * Arguments are swapped to sort descending, and compareTo avoids subtraction overflow; UIDs 5
     * and 9 order as 9, 5.
     */
    override fun compare(a: MailSummary, b: MailSummary): Int = b.uid.compareTo(a.uid)
}
