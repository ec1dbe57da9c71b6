package net.alvorix.mailapp.data.mail

/**
 * Autocomplete source for the compose To/Cc/Bcc fields: every address the user has
 * exchanged mail with, harvested from the sender (`From`) and recipient (`To`) fields
 * of messages we have already fetched.
 */
object AddressBook {

    data class Entry(
        /** Canonical lowercased address - the de-duplication key. */
        val address: String,
        /** The `Name <addr>` rendering, or the bare address when that rendering is blank. */
        val display: String,
        /** How often the address appeared across harvested mail. */
        val count: Int,
    )

    /**
     * Folds [batch] into [existing], returning the merged entries, most-frequent first.
     *
     * Every appearance of an address in `From` or `To` adds one to its count; counts in
     * [existing] are the starting values.
     */
    fun harvest(
        batch: List<MailSummary>,
        ownAddress: String,
        existing: List<Entry>,
    ): List<Entry> {
        /**
         * Normalised the same way as offered addresses, so the user's own address is never added
         * from a batch.
         */
        val own = ownAddress.trim().lowercase()
        val map = LinkedHashMap<String, Entry>()
        for (entry in existing) map[entry.address] = entry

        // Addresses whose rendering has already been refreshed in this batch.
        val seenInBatch = HashSet<String>()

        fun offer(formatted: String) {
            val address = MailText.extractAddress(formatted).trim().lowercase()
            // Extracted text lacking "@" is not treated as an address.
            if (address.isEmpty() || address == own || "@" !in address) return
            val previous = map[address]
            // A repeat within one batch keeps the first rendering but still counts. previous is
            // non-null here, because the first appearance stored it.
            val display = if (address in seenInBatch) {
                // Keep the rendering taken from the address's first appearance in this batch.
                previous?.display ?: formatted.trim()
            } else {
                seenInBatch.add(address)
                // The first appearance in a batch replaces the stored rendering.
                formatted.trim()
            }
            // Example: a stored count of 3 plus two appearances in this batch gives 5.
            map[address] = Entry(
                address = address,
                display = display.ifBlank { address },
                count = (previous?.count ?: 0) + 1,
            )
        }

        for (summary in batch) {
            offer(summary.from)
            for (to in MailText.parseAddressList(summary.to)) offer(to)
        }
        /**
         * Ties on count fall back to address order, so the result is deterministic.
         */
        return map.values.sortedWith(compareByDescending<Entry> { it.count }.thenBy { it.address })
    }

    /**
     * The token currently being typed in a comma-separated recipient field: the text
     * after the last separator. Suggestions key off this, not the whole field, so a
     * second recipient can be completed while the first is left untouched.
     */
    fun currentToken(field: String): String =
        field.split(',', ';').lastOrNull()?.trim().orEmpty()

    /**
     * Ranks [entries] against the partial [token]: entries whose local part starts with the
     * token first, then by how often the address has been used. An empty token yields nothing.
     */
    fun suggest(entries: List<Entry>, token: String, limit: Int = 6): List<Entry> {
        val needle = token.trim().lowercase()
        // Checked first because every address contains the empty string and would match.
        if (needle.isEmpty()) return emptyList()
        return entries
            .filter { entry ->
                entry.address.contains(needle) ||
                    MailText.extractAddress(entry.display).lowercase().contains(needle) ||
                    entry.display.lowercase().contains(needle)
            }
            .sortedWith(
                compareByDescending<Entry> { it.address.substringBefore('@').startsWith(needle) }
                    .thenByDescending { it.count }
                    .thenBy { it.address },
            )
            .take(limit)
    }

    /**
     * Replaces the partial token with the chosen entry's rendering, keeping every recipient
     * typed before it and leaving the field ready for the next entry.
     */
    fun applyPick(field: String, entry: Entry): String {
        val lastSeparator = maxOf(field.lastIndexOf(','), field.lastIndexOf(';'))
        val prefix = if (lastSeparator >= 0) field.substring(0, lastSeparator + 1) + " " else ""
        return prefix + entry.display + ", "
    }
}
