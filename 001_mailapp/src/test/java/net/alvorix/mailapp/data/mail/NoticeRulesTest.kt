/*
 * Tests scheduling and notification rules: snooze times and the list of snoozed records, the IDLE
 * decision and backoff, and how new mail is grouped into notices. Times are built as wall-clock
 * hours in a fixed zone, so the expected results follow that zone's calendar rather than the
 * machine's.
 */
package net.alvorix.mailapp.data.mail

import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NoticeRulesTest {
    private val zone = ZoneId.of("Europe/Madrid")
    /**
     * Converts a local date and hour in the test zone to epoch milliseconds, which the snooze
     * methods take and return.
     */
    private fun at(y: Int, mo: Int, d: Int, h: Int) = LocalDateTime.of(y, mo, d, h, 0).atZone(zone).toInstant().toEpochMilli()

    @Test
    fun `snooze choices resolve to wall-clock times and due records wake`() {
        val wedMorning = at(2025, 1, 15, 10)
        // Later today from 10:00 gives 20:00 the same day, but from 20:00 it rolls to 08:00 the
        // next morning.
        assertEquals(at(2025, 1, 15, 20), SnoozeLogic.returnTimeMs(SnoozeLogic.Choice.LATER_TODAY, wedMorning, zone))
        assertEquals(at(2025, 1, 16, 8), SnoozeLogic.returnTimeMs(SnoozeLogic.Choice.LATER_TODAY, at(2025, 1, 15, 20), zone))
        assertEquals(at(2025, 1, 16, 8), SnoozeLogic.returnTimeMs(SnoozeLogic.Choice.TOMORROW, wedMorning, zone))
        // Next week from a Wednesday gives the following Monday at 08:00. From a Monday at 09:00
        // it gives the Monday after, not the same day.
        assertEquals(at(2025, 1, 20, 8), SnoozeLogic.returnTimeMs(SnoozeLogic.Choice.NEXT_WEEK, wedMorning, zone))
        assertEquals(at(2025, 1, 27, 8), SnoozeLogic.returnTimeMs(SnoozeLogic.Choice.NEXT_WEEK, at(2025, 1, 20, 9), zone))

        val a = SnoozeLogic.Record("<a@x>", "INBOX", 100, "A")
        // The third value is the return time. Upsert replaces the record with the same message id
        // and moves it to the end.
        var records = SnoozeLogic.upsert(listOf(a, SnoozeLogic.Record("<b@x>", "Work", 300)), a.copy(returnAtMs = 200))
        assertEquals(listOf("<b@x>", "<a@x>"), records.map { it.messageId })
        // At 250 only the record due at 200 wakes; the one at 300 waits.
        assertEquals(listOf("<a@x>"), SnoozeLogic.due(records, 250).map { it.messageId })
        assertEquals(records, SnoozeLogic.decode(SnoozeLogic.encode(records)))
        records = SnoozeLogic.remove(records, "<b@x>")
        assertEquals(1, records.size)
        // Stored records use the keys id, from and at. The entry with a blank id and the bare
        // number are skipped, so only one record loads.
        assertEquals(1, SnoozeLogic.decode("""[{"id":"<c@x>","from":"INBOX","at":5},{"id":"","from":"x","at":1},7]""").size)
        assertTrue(SnoozeLogic.decode("{oops").isEmpty())
    }

    @Test
    fun `idle reports new mail only under the same uidvalidity and backs off with a cap`() {
        // A previous value of -1 means no baseline yet, so the new values are simply adopted.
        assertEquals(IdleLogic.Decision.Rebaseline(9, 40), IdleLogic.decide(-1, 0, 9, 40))
        // A changed uidvalidity resets the baseline instead of reporting mail.
        assertEquals(IdleLogic.Decision.Rebaseline(10, 45), IdleLogic.decide(9, 40, 10, 45))
        // Under the same uidvalidity, a second value that grew from 40 to 45 reports new mail in
        // that range.
        assertEquals(IdleLogic.Decision.NewMail(40, 45), IdleLogic.decide(9, 40, 9, 45))
        // A second value that went down reports nothing.
        assertEquals(IdleLogic.Decision.Nothing, IdleLogic.decide(9, 40, 9, 38))
        assertTrue(IdleLogic.shouldRun(hasAccount = true, pushEnabled = true, notificationsEnabled = true))
        // IDLE is not run when notifications are off, even with push enabled.
        assertFalse(IdleLogic.shouldRun(hasAccount = true, pushEnabled = true, notificationsEnabled = false))
        // The wait starts at 5 s and doubles each attempt (attempt 4 gives 5000 × 16 = 80000)
        // until it is capped at 120 s, which attempt 9 reaches.
        assertEquals(listOf(5_000L, 10_000L, 80_000L, 120_000L), listOf(0, 1, 4, 9).map { IdleLogic.backoffMs(it) })
    }

    @Test
    fun `up to five new messages get one notice each, a larger burst one summary`() {
        // The templates supply the count text and the latest-sender text for the summary notice.
        val templates = NewMailNotice.Templates({ n -> "$n new messages" }, { from -> "Latest from $from" })
        val mails = (1..6).map { MailSummary(it.toLong(), "S$it", "f$it@x.example", "", "", true, "", false, false, "INBOX") }
        assertTrue(NewMailNotice.notices(emptyList(), templates).isEmpty())
        val five = NewMailNotice.notices(mails.take(5), templates)
        // A single notice takes the sender as title, the subject as text, and the uid.
        assertEquals(NewMailNotice.Notice("f1@x.example", "S1", 1), five.first())
        assertEquals(5, five.size)
        // Six messages give one summary with a null uid, and the first message in the list is
        // named as the latest.
        assertEquals(listOf(NewMailNotice.Notice("6 new messages", "Latest from f1@x.example", null)), NewMailNotice.notices(mails, templates))
    }
}
