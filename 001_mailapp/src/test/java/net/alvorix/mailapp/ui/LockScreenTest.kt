/*
 * Checks the app lock through AppRoot with a view model whose stores are filled before it is
 * built. The stored account points at port 1 on loopback, so unlocking leads to the folder load
 * error instead of a live server. The test enters PINs through the lock screen's field and button,
 * and checks state through the view model's locked flag and the secure store's checkPin. Once it
 * reaches the lockout, it stops the test clock and steps frames by hand.
 */
package net.alvorix.mailapp.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class LockScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Replaces the PIN field's text and clicks Unlock.
     */
    private fun enter(pin: String) {
        rule.onNodeWithText("App PIN").performTextReplacement(pin)
        rule.onNodeWithText("Unlock").performClick()
    }

    @Test
    fun `with app lock on the app starts locked, refuses a wrong PIN, unlocks with the right one, and locks out after five wrong`() {
        val vm = freshViewModel { secure, settings ->
            // A stored account on a port where nothing listens: the lock needs no server.
            secure.accountAddress = "lock@example.test"
            secure.mailPassword = "pw"
            secure.serverHost = "127.0.0.1"
            secure.imapPort = 1
            secure.smtpPort = 1
            secure.setPin("246810")
            settings.appLockEnabled = true
        }
        rule.setContent { AppRoot(vm, null, null, 0, {}) }
        try {
            // Because the lock is enabled in settings, the view model starts locked before
            // anything is entered.
            assertTrue(vm.locked)
            rule.onNodeWithText("Fernhill Mail is locked").assertExists()
            enter("111111")
            rule.awaitText("That PIN isn't right.")
            enter("246810")
            rule.await("unlocked") { !vm.locked }
            // Unlocking goes on to the folder list, which fails because nothing listens on port 1.
            rule.awaitText("Folders couldn't load")

            vm.lockNow()
            rule.awaitText("Fernhill Mail is locked")
            // Enters 111110 to 111113, four more wrong PINs after locking again.
            repeat(4) { enter("11111$it") }
            // The countdown polls until the lockout ends, so the clock is stepped by hand from here.
            rule.mainClock.autoAdvance = false
            // The fifth wrong PIN since locking starts the lockout.
            enter("111115")
            // Three frames give the lockout message time to compose while the clock stays stopped.
            repeat(3) { rule.mainClock.advanceTimeByFrame() }
            assertTrue(rule.shows("Too many wrong PINs — try again in ", substring = true))
            rule.onNodeWithText("Unlock").assertIsNotEnabled()
            // During the lockout even the right PIN is refused, and the app stays locked.
            assertFalse(vm.secureStore.checkPin("246810"))
            assertTrue(vm.locked)
        } finally {
            vm.close()
        }
    }
}
