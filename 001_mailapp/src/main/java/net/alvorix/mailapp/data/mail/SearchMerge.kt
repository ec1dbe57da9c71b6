package net.alvorix.mailapp.data.mail

/**
 * Merges the per-folder results of a "search all folders" query into one
 * bounded list.
 *
 * Results are taken round-robin, one from each folder in turn, so every
 * folder is sampled fairly and each folder's own order is preserved within
 * the cap.
 */
object SearchMerge {

    /**
     * Example: folders of sizes 3, 1 and 2 with limit 4 give a0, b0, c0, a1. A limit of zero or
     * less yields an empty list.
     */
    fun <T> merge(perFolder: List<List<T>>, limit: Int = 100): List<T> {
        if (limit <= 0) return emptyList()
        val total = perFolder.sumOf { it.size }
        val out = ArrayList<T>(minOf(limit, total))
        val idx = IntArray(perFolder.size)
        // Counts untaken items so the loop ends once every folder is drained, even while still
        // below the limit.
        var remaining = total
        while (out.size < limit && remaining > 0) {
            for (i in perFolder.indices) {
                if (out.size >= limit) break
                val folder = perFolder[i]
                if (idx[i] < folder.size) {
                    out += folder[idx[i]++]
                    remaining--
                }
            }
        }
        return out
    }
}
