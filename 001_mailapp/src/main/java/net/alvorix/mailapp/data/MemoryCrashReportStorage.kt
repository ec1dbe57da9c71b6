package net.alvorix.mailapp.data

/**
 * A [CrashReportStorage] backed by a single in-memory string.
 */
class MemoryCrashReportStorage : CrashReportStorage {
    /**
     * Volatile so a write from any thread is seen by the next read; the last write wins.
     */
    @Volatile private var text: String? = null
    override fun write(text: String) { this.text = text }
    override fun read(): String? = text
    override fun clear() { this.text = null }
}
