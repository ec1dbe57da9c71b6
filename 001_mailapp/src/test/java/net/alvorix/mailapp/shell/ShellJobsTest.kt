/*
 * Runs the desktop shell's jobs through the program's own classes: localized texts, crash capture,
 * the update check and new-mail tray notices. A small helper builds a MailViewModel over fresh
 * desktop stores, and each test closes it in finally. Each test that changes JVM-wide state
 * (default locale, uncaught-exception handler, update-feed property, DesktopTray.state) puts it
 * back in finally. The tray test needs the local mail server through LocalMailServer and a Main
 * dispatcher to collect on.
 */
package net.alvorix.mailapp.shell

import androidx.compose.ui.window.TrayState
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.reflect.Modifier
import java.net.InetSocketAddress
import java.util.Locale
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.alvorix.mailapp.data.CrashCapture
import net.alvorix.mailapp.data.CrashDeviceInfo
import net.alvorix.mailapp.data.DesktopCrashReportStorage
import net.alvorix.mailapp.data.DesktopMailCache
import net.alvorix.mailapp.data.DesktopSecureStore
import net.alvorix.mailapp.data.DesktopSettingsStore
import net.alvorix.mailapp.data.UpdateCheck
import net.alvorix.mailapp.data.mail.MailService
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.desktop.DesktopNotify
import net.alvorix.mailapp.desktop.DesktopStrings
import net.alvorix.mailapp.desktop.DesktopTray
import net.alvorix.mailapp.mailserver.LocalMailServer
import net.alvorix.mailapp.ui.MailViewModel
import net.alvorix.mailapp.ui.R
import net.alvorix.mailapp.ui.Res
import net.alvorix.mailapp.ui.appVersionCode
import net.alvorix.mailapp.ui.appVersionName
import net.alvorix.mailapp.ui.resolveString
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The shell's jobs through the program's own classes: texts, crash reports, update check, new-mail notices. */
class ShellJobsTest {
    /**
     * Defaults give a view model with no crash capture, the build's own version code and a
     * new-mail callback that does nothing.
     */
    private fun viewModel(
        crash: CrashCapture? = null,
        versionCode: Long = appVersionCode(),
        onNewMail: (List<MailSummary>) -> Unit = {},
    ) = MailViewModel(DesktopSecureStore(), DesktopSettingsStore(), DesktopMailCache(), {}, crash, onNewMail, versionCode)

    @Test
    fun `texts follow the locale, take their arguments, and every name has both languages`() {
        val saved = Locale.getDefault()
        try {
            Locale.setDefault(Locale.ENGLISH)
            // Texts from both Res.string and R.string go through the same resolveString.
            assertEquals("Sending in 5…", resolveString(Res.string.compose_sending_countdown, 5))
            assertEquals("New PIN", resolveString(R.string.pin_new))
            // The arguments are inserted untranslated, so "Mon" stays as given in the Spanish text
            // too.
            assertEquals("Mon at 09:30", resolveString(R.string.saved_time_date, "Mon", "09:30"))
            Locale.setDefault(Locale("es", "ES"))
            assertEquals("Enviando en 5…", resolveString(Res.string.compose_sending_countdown, 5))
            assertEquals("PIN nuevo", resolveString(R.string.pin_new))
            assertEquals("Mon a las 09:30", resolveString(R.string.saved_time_date, "Mon", "09:30"))
        } finally {
            Locale.setDefault(saved)
        }
        // Gathers every static int field of R.string by reflection, leaving out names that contain
        // '$'.
        val ids = R.string::class.java.declaredFields
            .filter { Modifier.isStatic(it.modifiers) && it.type == Int::class.javaPrimitiveType && '$' !in it.name }
            .associate { it.name to it.getInt(null) }
        // A name counts as missing when either the English or the Spanish table has no text for
        // its id, or only blank text.
        val missing = ids.filter { (_, id) -> DesktopStrings.EN[id].isNullOrBlank() || DesktopStrings.ES[id].isNullOrBlank() }
        assertTrue(missing.isEmpty(), "names without text: $missing")
    }

    @Test
    fun `a crash on any thread is saved and read back and cleared through the view model`(@TempDir dir: File) {
        val info = { CrashDeviceInfo("Linux", "Linux 6 (amd64)", appVersionName(), appVersionCode()) }
        val capture = CrashCapture(DesktopCrashReportStorage(File(dir, "last-crash-report.txt")), info) {}
        // installDefaultHandler replaces the handler for the whole JVM, so the old one is saved
        // here and restored in finally.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            capture.installDefaultHandler()
            // The thread dies with an uncaught exception. join returns only after the handler has
            // run on that thread, so the report exists before it is read.
            Thread { throw IllegalStateException("boom-7") }.apply { start(); join() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        val vm = viewModel(crash = capture)
        try {
            val report = vm.crashReport()
            // The report must hold the exception's message and the string 1.1.1; the report is
            // printed if the check fails.
            assertTrue(report != null && "boom-7" in report && "1.1.1" in report, report)
            vm.clearCrashReport()
            assertNull(vm.crashReport())
        } finally {
            vm.close()
        }
    }

    @Test
    fun `the update check reads a local feed - newer, current, unreachable`() {
        val feed = File("stubs/updatefeed/versions.json").readBytes()
        // Port 0 lets the system pick a free port, which is read back into base.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/versions.json") { it.sendResponseHeaders(200, feed.size.toLong()); it.responseBody.use { b -> b.write(feed) } }
        // -1 as the length means a response with no body.
        server.createContext("/gone") { it.sendResponseHeaders(404, -1); it.close() }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        fun check(path: String, versionCode: Long): UpdateCheck.Result? {
            // Set before the view model is built, so each check reads the feed URL for this case.
            System.setProperty("net.alvorix.mailapp.updateFeedUrl", base + path)
            val vm = viewModel(versionCode = versionCode)
            try {
                vm.checkForUpdates(manual = true)
                val end = System.currentTimeMillis() + 20_000
                // checkForUpdates returns before the result is in, so this polls for up to 20 s. A
                // still-null result is returned as is.
                while (vm.updateResult == null && System.currentTimeMillis() < end) Thread.sleep(50)
                return vm.updateResult
            } finally {
                vm.close()
            }
        }
        try {
            val newer = check("/versions.json", appVersionCode())
            // With the build's own version code the feed offers 1.2.0; with version code 4 it
            // reports Current; a 404 gives Failed.
            assertTrue(newer is UpdateCheck.Result.Available && newer.versionName == "1.2.0", "$newer")
            assertEquals(UpdateCheck.Result.Current, check("/versions.json", 4))
            assertTrue(check("/gone", appVersionCode()) is UpdateCheck.Result.Failed)
        } finally {
            // Cleared so later tests read the default feed.
            System.clearProperty("net.alvorix.mailapp.updateFeedUrl")
            server.stop(0)
        }
    }

    @Test
    fun `mail arriving over IDLE shows a tray notification for each message`() = runBlocking {
        val account = LocalMailServer.signIn(LocalMailServer.ALICE, LocalMailServer.ALICE_PASS)
        DesktopSettingsStore().appLockEnabled = false
        // A new user: the checker starts with the window, before sign-in.
        val vm = viewModel(onNewMail = DesktopNotify::newMail)
        // Signed out first, so the checker below starts as it would for someone who has not signed
        // in yet.
        vm.signOut()
        vm.startRunningChecker()
        val settings = vm.settingsStore
        settings.notificationsEnabled = true
        settings.pushEnabled = true
        // The baseline is the INBOX as it is now, so only the mail below counts as new.
        val (validity, maxUid) = MailService(account.config).inboxState(account.address, account.password)
        settings.lastSeenInboxUidValidity = validity
        settings.lastSeenInboxUid = maxUid
        val tray = TrayState()
        // The test's tray is the one the notices must reach, as the flow collected below shows.
        DesktopTray.state = tray
        val token = LocalMailServer.token()
        // The tray hands notices over only to a waiting collector on the UI thread, as the Tray composable is.
        val notices = async(Dispatchers.Main, start = CoroutineStart.UNDISPATCHED) {
            // Only notices that hold this test's token count. take(3) ends the collection after
            // three, and after 30 s the timeout fails the test.
            withTimeout(30_000) { tray.notificationFlow.filter { token in it.message }.take(3).toList() }
        }
        try {
            // Signs in with the test server's host and ports, as filled into the advanced fields.
            vm.signIn(account.address, account.password, LocalMailServer.host, LocalMailServer.imapPort, LocalMailServer.smtpPort) {}
            // Three messages in one go land in one IDLE round and get one notice each.
            LocalMailServer.append(account, "INBOX", (1..3).map { LocalMailServer.message("Tray $token $it") })
            val shown = notices.await()
            // Compared as sets, so the order of the three notices does not matter.
            assertEquals((1..3).map { "Tray $token $it" }.toSet(), shown.map { it.message }.toSet())
            // Each title must name the sender, which message() sets to BOB by default.
            assertTrue(shown.all { LocalMailServer.BOB in it.title }, "$shown")
        } finally {
            vm.close()
            DesktopTray.state = null
        }
    }
}
