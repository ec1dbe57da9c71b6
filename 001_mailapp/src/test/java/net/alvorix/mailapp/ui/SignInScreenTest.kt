/*
 * Walks the sign-in screen through a rejected password and then an accepted one against
 * LocalMailServer. It checks the friendly error wording first, then checks that the view model's
 * account holds the address and IMAP port that were entered.
 */
package net.alvorix.mailapp.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import net.alvorix.mailapp.mailserver.LocalMailServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class SignInScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun `a wrong password shows the friendly error and the right one opens the folder list`() {
        val server = LocalMailServer
        val vm = freshViewModel()
        // AppRoot is given the same view model the test later reads, so the assertions see the
        // state the screen produced.
        rule.setContent { AppRoot(vm, null, null, 0, {}) }
        try {
            rule.onNodeWithText("Email address").performTextInput(server.ALICE)
            rule.onNodeWithText("Password").performTextInput("not-her-password")
            // The server fields below are filled from LocalMailServer, so both sign-in attempts
            // target its host and ports.
            rule.onNodeWithText("Advanced server settings").performClick()
            rule.onNodeWithText("Server (default mail.fernhill.example)").performTextInput(server.host)
            rule.onNodeWithText("IMAP port (default 993, TLS)").performTextInput(server.imapPort.toString())
            rule.onNodeWithText("SMTP submission port (default 587)").performTextInput(server.smtpPort.toString())
            rule.onNodeWithText("Sign in").performClick()
            rule.awaitText("Sign-in failed")
            rule.onNodeWithText("The mail server refused that address or password. Check both and try again.").assertExists()

            // performTextReplacement swaps the wrong password for the right one instead of
            // appending to it; the other fields keep their values.
            rule.onNodeWithText("Password").performTextReplacement(server.ALICE_PASS)
            rule.onNodeWithText("Sign in").performClick()
            rule.awaitText("Inbox")
            assertEquals(server.ALICE, vm.account?.address)
            assertEquals(server.imapPort, vm.account?.config?.imapPort)
        } finally {
            // The view model is closed here even when an assertion fails.
            vm.close()
        }
    }
}
