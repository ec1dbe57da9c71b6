/*
 * Tests three pure list helpers: grouping messages into threads, merging per-folder search
 * results, and keeping a capped list of recent searches. Each works on plain lists and returns new
 * lists, so the tests build inputs inline and compare the outputs directly.
 */
package net.alvorix.mailapp.data.mail

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ListRulesTest {
    /**
     * Only the uid, subject and threading headers vary; the rest stays fixed so that it cannot
     * affect grouping.
     */
    private fun summary(uid: Long, subject: String, mid: String? = null, irt: String? = null, refs: String? = null) =
        MailSummary(uid, subject, "a@x.example", "me@x.example", "", false, "", false, false, "INBOX", mid, irt, refs)

    @Test
    fun `threads join on the first reference, then in-reply-to, then message-id, then bare subject`() {
        val groups = Threading.group(
            listOf(
                summary(6, "Re: Re: Plan", "<c@x>", "<b@x>", "<a@x> <b@x>"),
                summary(5, "Lunch?"),
                summary(4, "Re: Plan", "<b@x>", "<a@x>"),
                summary(3, "Fwd: RE[2]: lunch?"),
                summary(2, "Other", "<z@x>"),
                summary(1, "Plan", "<a@x>"),
            ),
        )
        // 6's first reference and 4's in-reply-to both point at 1's message-id, so they form one
        // thread. 5 and 3 match only once Re/Fwd/RE[2] prefixes and case are stripped from the
        // subject. 2 stays alone. Groups and their members keep newest-first input order.
        assertEquals(listOf(listOf(6L, 4L, 1L), listOf(5L, 3L), listOf(2L)), groups.map { g -> g.members.map { it.uid } })
        assertEquals(6L, groups[0].latest.uid)
    }

    @Test
    fun `all-folder search takes results round robin up to the cap`() {
        // Rotation takes a0, b0, c0, then a1, and stops at the limit of 4.
        val merged = SearchMerge.merge(listOf(listOf("a0", "a1", "a2"), listOf("b0"), listOf("c0", "c1")), limit = 4)
        assertEquals(listOf("a0", "b0", "c0", "a1"), merged)
        // With the default limit all three items are taken, in the same rotation.
        assertEquals(listOf("a0", "b0", "a1"), SearchMerge.merge(listOf(listOf("a0", "a1"), listOf("b0"))))
        // A zero limit yields an empty list even when items exist.
        assertTrue(SearchMerge.merge(listOf(listOf("a0")), limit = 0).isEmpty())
    }

    @Test
    fun `recent searches keep the newest first without repeats and survive storage`() {
        var list = RecentSearches.decode("")
        // The blank query is ignored, and "INVOICE" replaces "invoice" because repeats are matched
        // without regard to case, with the newest casing moved to the front.
        listOf("invoice", "Lunch, \"team\"", "  ", "INVOICE").forEach { list = RecentSearches.add(list, it) }
        assertEquals(listOf("INVOICE", "Lunch, \"team\""), list)
        // Commas and quotes inside a query survive encoding and decoding.
        assertEquals(list, RecentSearches.decode(RecentSearches.encode(list)))
        // Adding twelve more leaves ten, the cap.
        assertEquals(10, (1..12).fold(list) { l, i -> RecentSearches.add(l, "q$i") }.size)
        assertTrue(RecentSearches.decode("not json").isEmpty())
    }
}
