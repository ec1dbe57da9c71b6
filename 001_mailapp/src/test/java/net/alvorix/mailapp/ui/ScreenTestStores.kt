package net.alvorix.mailapp.ui

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import net.alvorix.mailapp.data.CrashCapture
import net.alvorix.mailapp.data.DesktopMailCache
import net.alvorix.mailapp.data.DesktopSecureStore
import net.alvorix.mailapp.data.DesktopSettingsStore

/**
 * A MailViewModel over the program's desktop stores (under the test's XDG_CONFIG_HOME), wiped
 * first so each screen test starts signed out, unlocked and with no saved mail; [setUp] then puts
 * in what the test needs before the view model reads it.
 */
internal fun freshViewModel(
    crash: CrashCapture? = null,
    setUp: (DesktopSecureStore, DesktopSettingsStore) -> Unit = { _, _ -> },
): MailViewModel {
    val secure = DesktopSecureStore()
    val settings = DesktopSettingsStore()
    val cache = DesktopMailCache()
    secure.clearAll()
    settings.clear()
    setUp(secure, settings)
    // The cache is kept per account: clear the one the test signed in with.
    secure.accountAddress?.let { cache.bindAccount(it); cache.clearAll() }
    return MailViewModel(secure, settings, cache, {}, crash, {}, appVersionCode())
}

/** Whether some node shows [text] (whole text, or a part of it with [substring]). */
internal fun ComposeContentTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/**
 * Waits up to [seconds] for [condition], stepping the test clock one frame at a time meanwhile so
 * that short-lived things (snackbars) are seen and a running countdown cannot keep the rule busy,
 * while the UI thread runs the view model's work; a timeout shows the screen's nodes. (waitUntil
 * of the desktop rule in this Compose version never times out.)
 */
internal fun ComposeContentTestRule.await(what: String, seconds: Long = 20, condition: () -> Boolean) {
    val auto = mainClock.autoAdvance
    mainClock.autoAdvance = false
    try {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "$what: not within $seconds s\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE) }
            mainClock.advanceTimeByFrame()
            Thread.sleep(10)
        }
    } finally {
        mainClock.autoAdvance = auto
    }
}

/** Waits up to [seconds] for [text] to show. */
internal fun ComposeContentTestRule.awaitText(text: String, substring: Boolean = false, seconds: Long = 20) =
    await("\"$text\" shown", seconds) { shows(text, substring) }
