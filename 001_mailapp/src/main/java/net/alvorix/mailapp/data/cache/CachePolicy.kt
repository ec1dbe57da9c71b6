/*
 * Sets mail cache size limits, derives SHA-256 storage keys and plans evictions. File keys start
 * with their account key, and evictionPlan drops entries by kind rank, then oldest access, until
 * the stored total plus the incoming size fits the cap.
 */
package net.alvorix.mailapp.data.cache

import java.security.MessageDigest

object CachePolicy {

    const val MAX_BODY_BYTES: Long = 8L * 1024 * 1024
    const val MAX_TOTAL_BYTES: Long = 64L * 1024 * 1024

    data class ManifestEntry(
        val key: String,
        val kind: Kind,
        val sizeBytes: Long,
        val savedAtMs: Long,
        val lastAccessMs: Long,
    )

    enum class Kind { MESSAGE, SUMMARIES, FOLDERS, OTHER }

    /**
     * The range is inclusive, so negative sizes are rejected and a size equal to the cap is
     * accepted.
     */
    fun shouldCache(incomingBytes: Long, capBytes: Long = MAX_TOTAL_BYTES): Boolean =
        incomingBytes in 0..capBytes

    fun sha256Hex(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** Per-account namespace key derived from the trimmed, lowercased address. */
    fun accountKey(address: String): String = sha256Hex("account|${address.trim().lowercase()}").substring(0, 32)

    /**
     * The result is the account key followed by 64 hex digits.
     */
    fun fileKey(accountKey: String, kind: Kind, name: String): String =
        accountKey + sha256Hex("$accountKey|$kind|$name")

    /** Returns the keys to evict so that after adding `incomingBytes`, the total fits under `capBytes`. */
    fun evictionPlan(
        entries: List<EntryInfo>,
        incomingBytes: Long,
        capBytes: Long = MAX_TOTAL_BYTES,
    ): List<String> {
        var total = entries.sumOf { it.sizeBytes } + incomingBytes
        if (total <= capBytes) return emptyList()

        // Evict by kind rank first, then oldest lastAccessMs within a kind.
        val ordered = entries.sortedWith(compareBy<EntryInfo> { kindRank(it.kind) }.thenBy { it.lastAccessMs })
        val evicted = mutableListOf<String>()
        // With a cap of 100, a 50-byte MESSAGE entry, a 60-byte FOLDERS entry and 10 incoming
        // bytes total 120. Evicting the MESSAGE entry leaves 70, so only its key is returned.
        for (entry in ordered) {
            if (total <= capBytes) break
            evicted += entry.key
            total -= entry.sizeBytes
        }
        return evicted
    }

    /** Lower = evicted sooner. */
    private fun kindRank(kind: Kind): Int = when (kind) {
        Kind.MESSAGE -> 0
        Kind.SUMMARIES -> 1
        Kind.OTHER -> 2
        Kind.FOLDERS -> 3
    }

    data class EntryInfo(val key: String, val kind: Kind, val sizeBytes: Long, val lastAccessMs: Long)
}
