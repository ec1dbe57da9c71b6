/*
 * Drives SettingsScreen, and AppRoot for sign-out, on view models from freshViewModel, so each
 * test starts from wiped stores. Choices are made by clicking text or the page's switches by
 * index, then read back from settingsStore, secureStore and MotionPrefs. The update test serves a
 * feed file from a local HTTP server whose address goes into a system property, and records a
 * crash before the view model is built. Every test closes its view model in finally; the first
 * test also sets MotionPrefs back.
 */
package net.alvorix.mailapp.ui

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import net.alvorix.mailapp.data.CrashCapture
import net.alvorix.mailapp.data.CrashDeviceInfo
import net.alvorix.mailapp.data.DesktopCrashReportStorage
import net.alvorix.mailapp.mailserver.LocalMailServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class SettingsScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val server = LocalMailServer

    /**
     * The page scrolls, so each target is scrolled into view before the click.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** The page's switches in order: notifications, push, app lock, reduce motion. */
    private fun switch(index: Int) = rule.onAllNodes(isToggleable())[index].performScrollTo().performClick()

    /**
     * performTextReplacement sets the whole field, so earlier entries don't build up.
     */
    private fun pinDialog(pin: String, repeat: String) {
        rule.onNodeWithText("New PIN").performTextReplacement(pin)
        rule.onNodeWithText("Repeat PIN").performTextReplacement(repeat)
        // The page has its own Save button (for the signature), so the dialog's Save is taken as
        // the last node with that text.
        rule.onAllNodesWithText("Save").onLast().performClick()
    }

    @Test
    fun `settings show the account and quota and keep each choice`() {
        // Sign-in runs in setUp, after the stores are wiped and before the view model reads them.
        val vm = freshViewModel { _, _ -> server.signIn(server.ALICE, server.ALICE_PASS) }
        val settings = vm.settingsStore
        var back = 0
        rule.setContent { SettingsScreen(vm) { back++ } }
        try {
            rule.onNodeWithText(server.ALICE).assertExists()
            rule.awaitText(" used on the server", substring = true)
            // The starting value is read first, and the assertion expects its opposite after one
            // toggle.
            val notifications = settings.notificationsEnabled
            switch(0)
            switch(1)
            click("Every 30 minutes")
            click("Wait 10 seconds")
            rule.onNodeWithText("Your signature (jordan@)").performScrollTo().performTextReplacement("Alice, at the desk")
            click("Save")
            rule.awaitText("Signature saved")
            rule.onNodeWithText("Saved mail takes", substring = true).assertExists()
            click("Clear cache")
            rule.awaitText("Cache cleared")
            // After clearing, the cache size reads 0.
            rule.onNodeWithText("Saved mail takes 0", substring = true).assertExists()
            switch(3)
            // performScrollTo fails if no node has this text, so this checks the version line.
            rule.onNodeWithText("Version 1.1.1 (3)").performScrollTo()
            rule.onNodeWithContentDescription("Back").performClick()
            rule.waitForIdle()

            // Checked in order: notifications, push, check interval, undo-send seconds, signature,
            // reduce motion, and one Back call.
            assertEquals(listOf(!notifications, false, 30, 10, "Alice, at the desk", true, 1), listOf(
                settings.notificationsEnabled, settings.pushEnabled, settings.checkIntervalMinutes,
                settings.undoSendSeconds, settings.signaturePersonal, MotionPrefs.enabled, back,
            ))
        } finally {
            // MotionPrefs is read without a view model instance, so it keeps its value across
            // tests unless it is set back here.
            MotionPrefs.set(false)
            vm.close()
        }
    }

    @Test
    fun `app lock asks for a PIN first, and the PIN is checked, set, changed and removed`() {
        val vm = freshViewModel()
        rule.setContent { SettingsScreen(vm) {} }
        try {
            // Turning on app lock opens the PIN dialog, and the lock stays off until a PIN is
            // saved.
            switch(2)
            rule.onNodeWithText("App PIN").assertExists()
            assertFalse(vm.settingsStore.appLockEnabled)
            // Five digits are refused, then mismatching entries, and only the third entry is
            // stored.
            pinDialog("12345", "12345")
            rule.awaitText("Use at least 6 digits.")
            pinDialog("123456", "654321")
            rule.awaitText("The two entries don't match.")
            pinDialog("123456", "123456")
            rule.awaitText("PIN set.", substring = true)
            assertTrue(vm.settingsStore.appLockEnabled && vm.secureStore.checkPin("123456"))

            click("Change PIN")
            pinDialog("24680135", "24680135")
            rule.waitForIdle()
            assertTrue(vm.secureStore.checkPin("24680135"))

            click("Remove PIN")
            // Removing the PIN also turns the app lock off, and the page offers Set PIN again.
            rule.awaitText("PIN removed and the app lock turned off", substring = true)
            assertFalse(vm.secureStore.hasPin || vm.settingsStore.appLockEnabled)
            rule.onNodeWithText("Set PIN").assertExists()
        } finally {
            vm.close()
        }
    }

    @Test
    fun `the update check shows its answer, and a crash report is shown and cleared`() {
        // The path is relative to the working directory of the test run.
        val feed = File("stubs/updatefeed/versions.json").readBytes()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/versions.json") { it.sendResponseHeaders(200, feed.size.toLong()); it.responseBody.use { b -> b.write(feed) } }
        http.start()
        // Sends the update check to the local server; the property is cleared in finally.
        System.setProperty("net.alvorix.mailapp.updateFeedUrl", "http://127.0.0.1:${http.address.port}/versions.json")
        val crash = CrashCapture(DesktopCrashReportStorage(File(Files.createTempDirectory("crash").toFile(), "last-crash-report.txt")), {
            CrashDeviceInfo("Linux", "Linux (test)", appVersionName(), appVersionCode())
        }) {}
        // The crash is recorded before the view model exists, so the page shows the report from
        // the start.
        crash.record(IllegalStateException("boom-settings"), "main", "test")
        val vm = freshViewModel(crash)
        rule.setContent { SettingsScreen(vm) {} }
        try {
            rule.onNodeWithText("Not checked yet this session.").performScrollTo()
            click("Check now")
            // The answer text comes from the version in the served feed.
            rule.awaitText("Version 1.2.0 is available — get it from the products page.")
            rule.onNodeWithText("Open products page").assertExists()

            rule.onNodeWithText("boom-settings", substring = true).performScrollTo()
            assertNotNull(vm.crashReport())
            // Clearing removes the report from the view model as well as from the page.
            click("Clear report")
            rule.awaitText("No crash has been recorded on this device.")
            assertNull(vm.crashReport())
        } finally {
            System.clearProperty("net.alvorix.mailapp.updateFeedUrl")
            http.stop(0)
            vm.close()
        }
    }

    @Test
    fun `sign out asks first, then goes back to sign-in`() {
        val vm = freshViewModel { _, _ -> server.signIn(server.ALICE, server.ALICE_PASS) }
        // AppRoot is used here so that leaving Settings after sign-out can be seen.
        rule.setContent { AppRoot(vm, null, null, 0, {}) }
        try {
            rule.awaitText("Inbox")
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.awaitText("Sign out")
            click("Sign out")
            rule.onNodeWithText("Sign out of Fernhill Mail?").assertExists()
            // Staying closes the dialog and keeps the account.
            rule.onNodeWithText("Stay signed in").performClick()
            rule.waitForIdle()
            assertFalse(rule.shows("Sign out of Fernhill Mail?"))
            assertNotNull(vm.account)

            click("Sign out")
            // Both the page's button and the dialog's confirm button read "Sign out"; the last one
            // is the dialog's.
            rule.onAllNodesWithText("Sign out").onLast().performClick()
            // The sign-in screen shows once its Email address field appears, and the account is
            // then null.
            rule.awaitText("Email address")
            assertNull(vm.account)
        } finally {
            vm.close()
        }
    }
}
