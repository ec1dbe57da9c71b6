package net.alvorix.mailapp.data.mail

/**
 * Conversation threading.
 *
 * Threads are built from the standard RFC 5322 relationship headers
 * (`Message-ID`, `In-Reply-To`, `References`).
 *
 * Association rule: a message joins the thread of the FIRST id found walking
 * its `References` header, then its `In-Reply-To`. A message with neither — a
 * fresh top-level — roots its own thread by its `Message-ID`. Only when all
 * headers are missing do we fall back to a stripped, lower-cased subject.
 */
object Threading {

    /** A grouped conversation: the messages sharing a root, in input order. */
    data class Group(val key: String, val members: List<MailSummary>) {
        /**
         * This is the latest only when the input is newest-first, as group() documents.
         */
        val latest: MailSummary get() = members.first()
        val count: Int get() = members.size
    }

    // RFC 5322 message-ids: "<...>". Match the bracketed tokens.
    private val ID_TOKEN = Regex("""<[^>\s]+>""")

    /** Subject prefixes to strip for the subject fallback (Re:, Fwd:, Fw:). */
    private val PREFIX = Regex("""(?i)^(re|fwd|fw)(\[\d+])?\s*:\s*""")

    private fun parseReferences(header: String?): List<String> {
        if (header.isNullOrBlank()) return emptyList()
        // Only bracketed ids count, so a header without "<...>" tokens yields no ids.
        return ID_TOKEN.findAll(header).map { it.value }.toList()
    }

    /**
     * Stable root key for one summary:
     *  - walk References first-to-last, first bracketed id wins;
     *  - else the In-Reply-To id;
     *  - else its own Message-ID (a fresh root);
     *  - else a normalized subject (last-resort, for header-less orphans).
     */
    private fun threadKey(messageId: String?, references: String?, inReplyTo: String?, subject: String): String {
        // The first References id is the oldest ancestor, so replies at any depth that list it
        // share the key with the root.
        val fromRefs = parseReferences(references).firstOrNull()
        if (fromRefs != null) return "ref:$fromRefs"

        val replyTarget = parseReferences(inReplyTo).firstOrNull()
            ?: inReplyTo?.trim()?.takeIf { it.isNotEmpty() }
        if (replyTarget != null) return "ref:$replyTarget"

        val own = messageId?.trim()?.takeIf { it.isNotEmpty() }
        if (own != null) return "ref:$own"

        // Only reached when all three headers are absent or blank.
        return "subj:" + subject.trim().let { s ->
            var cur = s
            // Repeated prefixes are stripped one by one: "Re: Fwd: RE[2]: Hello" becomes "Hello",
            // then "hello".
            while (true) {
                val m = PREFIX.find(cur) ?: break
                cur = cur.substring(m.range.last + 1).trim()
            }
            cur.lowercase()
        }
    }

    /**
     * Groups [summaries] into conversations. Groups appear in the order their
     * first member appears in the input, and order within a thread is
     * preserved, so for newest-first input `members.first()` is the latest.
     */
    fun group(summaries: List<MailSummary>): List<Group> {
        // LinkedHashMap keeps groups in first-appearance order.
        val buckets = LinkedHashMap<String, MutableList<MailSummary>>()
        for (s in summaries) {
            val key = threadKey(s.messageId, s.references, s.inReplyTo, s.subject)
            buckets.getOrPut(key) { mutableListOf() }.add(s)
        }
        return buckets.map { (key, members) -> Group(key, members.toList()) }
    }
}
