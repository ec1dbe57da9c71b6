package net.alvorix.mailapp.data

import kotlinx.coroutines.CoroutineExceptionHandler
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant

/**
 * Captures crashes (uncaught exceptions on any thread, plus coroutine failures via
 * [coroutineExceptionHandler]), logs them, and persists ONE report — the pending
 * crash — until it is shared or cleared. Every operation is best-effort: failing to
 * record a crash must never itself crash the crash handler.
 */
class CrashCapture internal constructor(
    private val storage: CrashReportStorage,
    private val info: () -> CrashDeviceInfo,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val log: (Throwable) -> Unit,
) {
    /** Logs [error] and persists the formatted report (overwriting any older pending one). */
    fun record(error: Throwable, threadName: String, origin: String) {
        // Logging and writing are wrapped separately, so a failed log still lets the report be
        // written.
        runCatching { log(error) }
        runCatching {
            // info() and nowMillis() run inside runCatching, so a failure while gathering the
            // header is swallowed too.
            storage.write(formatReport(error, threadName, origin, info(), nowMillis()))
        }
    }

    /** Context element that records an uncaught coroutine failure. */
    fun coroutineExceptionHandler(): CoroutineExceptionHandler = CoroutineExceptionHandler { _, exception ->
        record(exception, Thread.currentThread().name, "coroutine exception")
    }

    /**
     * Installs a default [Thread.UncaughtExceptionHandler] that records the crash and
     * then chains to the previously-installed handler (unless that is this handler
     * itself), so a crash is both captured and behaves as usual. Returns the
     * installed handler.
     */
    fun installDefaultHandler(): Thread.UncaughtExceptionHandler {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The handler is declared before it is built so its own lambda can refer to it.
        lateinit var handler: Thread.UncaughtExceptionHandler
        handler = Thread.UncaughtExceptionHandler { thread, error ->
            record(error, thread.name, "uncaught exception")
            // Passing the crash on to the earlier handler keeps the usual crash behaviour after
            // the report is saved.
            if (previous != null && previous !== handler) {
                previous.uncaughtException(thread, error)
            }
        }
        // This replaces the process-wide default for all threads that have no handler of their
        // own.
        Thread.setDefaultUncaughtExceptionHandler(handler)
        return handler
    }

    /** The pending crash report, or null if there is none to show the user. */
    fun pendingReport(): String? = runCatching { storage.read()?.takeIf { it.isNotBlank() } }.getOrNull()

    /** Call AFTER the user has shared a crash report; it is never shown again. */
    fun onShared() {
        runCatching { storage.clear() }
    }

    /** Drops any pending crash report. */
    fun clear() {
        runCatching { storage.clear() }
    }

    // formatReport has no instance state, so tests can call it directly with fixed info and a
    // fixed time.
    companion object {
        /**
         * Formats a crash report: a small header (app version, device, system, time,
         * thread, origin) followed by the full stack trace.
         */
        fun formatReport(
            error: Throwable,
            threadName: String,
            origin: String,
            info: CrashDeviceInfo,
            timestampMillis: Long,
        ): String {
            // printStackTrace includes the causes and suppressed exceptions, not just the top
            // frame.
            val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
            return buildString {
                appendLine("Sentinel Mail crash report")
                appendLine("App: Sentinel Mail ${info.appVersionName} (versionCode ${info.appVersionCode})")
                appendLine("Device: ${info.deviceLabel}")
                appendLine("System: ${info.systemLabel}")
                // Shows the ISO-8601 UTC instant, plus the raw milliseconds for exact sorting.
                appendLine("Time: ${Instant.ofEpochMilli(timestampMillis)} ($timestampMillis)")
                appendLine("Thread: $threadName")
                appendLine("Source: $origin")
                appendLine()
                append(trace)
            }
        }
    }
}
