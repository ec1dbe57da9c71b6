package net.alvorix.mailapp.data

/** Storage for the pending crash report. */
interface CrashReportStorage {
    /**
     * Replaces any earlier report, because only one report is ever pending.
     */
    fun write(text: String)
    /**
     * Returns null when no report is stored.
     */
    fun read(): String?
    fun clear()
}
