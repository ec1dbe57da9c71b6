package net.alvorix.mailapp.data.mail

/** Newest first by UID. */
class MailSummaryByUidDescending : Comparator<MailSummary> {
    /**
     * Arguments are swapped so larger UIDs sort first; compareTo avoids subtraction overflow.
     */
    override fun compare(a: MailSummary, b: MailSummary): Int = b.uid.compareTo(a.uid)
}
