/*
 * Drives the desktop secure store, mail cache and crash capture against real files under the
 * configuration directory. Each test deletes its folder or file first so that it starts from a
 * known state. It then takes the component through a full cycle and checks what a second instance
 * or the raw file shows. The PIN test builds the store by reflection, forcing access to its
 * constructor, so that the encrypted-file backend is used. The crash test replaces the
 * process-wide uncaught-exception handler and puts the old one back in finally.
 */
package net.alvorix.mailapp.data

import java.io.File
import net.alvorix.mailapp.data.cache.CachePolicy
import net.alvorix.mailapp.data.mail.MailMessage
import net.alvorix.mailapp.data.mail.MailSummary
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The desktop stores under DesktopKv.configDir() (XDG_CONFIG_HOME points at a temp folder in tests). */
class DesktopStoresTest {
    /** The secure store on the encrypted-file backend, the one DesktopKv falls back to without a keyring. */
    private fun fileStore(dir: File): DesktopSecureStore =
        DesktopSecureStore::class.java.getDeclaredConstructor(KVBackend::class.java)
            .apply { isAccessible = true }
            .newInstance(EncryptedFileBackend(dir, useDpapi = false))

    /**
     * Covers the whole PIN lifecycle: set and verify it, make sure no plaintext reaches disk,
     * reach lockout on the fifth wrong try, check that lockout persists, then clear the PIN and
     * everything else.
     */
    @Test
    fun `pin is checked, locks out after five failures, and can be removed`() {
        // Lockout state and secrets persist across instances, so a folder left by an earlier run
        // could start this test already locked.
        val dir = File(DesktopKv.configDir(), "pin-test").also { it.deleteRecursively() }
        val store = fileStore(dir)
        store.mailPassword = "s3cret-password"
        store.setPin("2468")
        assertTrue(store.hasPin)
        assertTrue(store.checkPin("2468"))
        // Scans the raw bytes of the store file for a fragment of the password, so the backend
        // must not write the secret in readable form.
        assertFalse(String(File(dir, "store.enc").readBytes()).contains("s3cret"))
        // A second instance over the same files sees the same state.
        assertEquals("s3cret-password", fileStore(dir).mailPassword)

        // Four wrong PINs still leave a zero delay, so lockout starts exactly at the fifth
        // failure.
        repeat(4) { assertFalse(store.checkPin("0000")) }
        assertEquals(0L, store.pinRetryAfterMs())
        assertFalse(store.checkPin("0000"))
        // After the fifth failure the wait must be between 1 ms and 30 seconds.
        assertTrue(store.pinRetryAfterMs() in 1..30_000)
        assertFalse(store.checkPin("2468"), "the right PIN is refused while locked out")
        assertTrue(fileStore(dir).pinRetryAfterMs() > 0, "the lockout survives a restart")

        // Clearing the PIN also resets the lockout, and the old PIN is refused afterwards because
        // no PIN is set any more.
        store.clearPin()
        assertFalse(store.hasPin)
        assertEquals(0L, store.pinRetryAfterMs())
        assertFalse(store.checkPin("2468"))
        // clearAll removes the stored mail password as well as the PIN state.
        store.clearAll()
        assertNull(store.mailPassword)
    }

    /**
     * Stored entries are scoped to the bound account and persist across cache instances, so
     * clearAccount runs first to drop leftovers from earlier runs.
     */
    @Test
    fun `mail cache reads back per account and clears`() {
        val cache = DesktopMailCache()
        val summary = MailSummary(4, "Hi", "a@x.example", "me@x.example", "Mon", true, "", false, false, "INBOX", "<m@x>")
        val message = MailMessage(4, "Hi", "a@x.example", "me@x.example", "", "Mon", "Body", null, false, false, emptyList(), "<m@x>", null)
        cache.bindAccount("cache-test@x.example")
        cache.clearAccount()
        cache.saveSummaries("INBOX", listOf(summary))
        cache.saveMessage("INBOX", message)
        assertEquals(listOf(summary), cache.loadSummaries("INBOX"))
        assertEquals(message, cache.loadMessage("INBOX", 4))
        // The saved-at timestamp for a folder's summaries is keyed as "list|" plus the folder
        // name, and it must be positive once something is saved.
        assertTrue(cache.savedAtMs(CachePolicy.Kind.SUMMARIES, "list|INBOX") > 0)
        assertTrue(cache.totalSizeBytes() > 0)

        // Another account sees nothing, while the same address in different case and with a
        // trailing space reaches the same entries.
        val other = DesktopMailCache().apply { bindAccount("other-test@x.example") }
        assertNull(other.loadSummaries("INBOX"))
        assertEquals(listOf(summary), DesktopMailCache().apply { bindAccount("CACHE-test@x.example ") }.loadSummaries("INBOX"))

        // Clearing the account removes both the summary list and the single stored message.
        cache.clearAccount()
        assertNull(cache.loadSummaries("INBOX"))
        assertNull(cache.loadMessage("INBOX", 4))
    }

    @Test
    fun `an uncaught crash is written to last-crash-report and can be cleared`() {
        val file = File(DesktopKv.configDir(), "last-crash-report.txt").also { it.delete() }
        val logged = mutableListOf<Throwable>()
        // The device-info and time lambdas return constants so that the report header is
        // predictable, and the last lambda collects each throwable the capture logs.
        val capture = CrashCapture(DesktopCrashReportStorage(file), { CrashDeviceInfo("Linux", "Linux 6 (x86)", "1.1.1", 3L) }, { 1_000L }) { logged += it }
        // The default handler is global to the JVM, so the previous one is saved and restored in
        // finally, which keeps other tests unaffected.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            capture.installDefaultHandler()
            // join returns only after the worker thread has ended, and the uncaught handler runs
            // on that thread before it ends, so the report file is written before it is read.
            Thread { throw IllegalStateException("boom in worker") }.apply { name = "worker-1"; start(); join() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        val report = file.readText()
        // The header's version line must be built from the supplied version name 1.1.1 and code 3.
        assertTrue(report.startsWith("Sentinel Mail crash report\nApp: Sentinel Mail 1.1.1 (versionCode 3)\n"))
        assertTrue(report.contains("Thread: worker-1\nSource: uncaught exception\n"))
        assertTrue(report.contains("java.lang.IllegalStateException: boom in worker"))
        // The logger must be called exactly once for the one crash.
        assertEquals(1, logged.size)
        assertNotNull(capture.pendingReport())
        // clear deletes the report file, after which pendingReport returns null.
        capture.clear()
        assertFalse(file.exists())
        assertNull(capture.pendingReport())
    }
}
