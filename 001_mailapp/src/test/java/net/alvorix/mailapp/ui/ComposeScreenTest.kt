/*
 * Drives ComposeScreen end to end, with a real MailViewModel signed in to the local mail server as
 * Alice, and checks the server for what each action left there. Every test starts with no send
 * delay and no signature, sets only what it needs, and then types or clicks through the Compose
 * test rule. Some tests stop the rule's main clock so they can see or interrupt the undo
 * countdown. Others let real time run through eventually, because the server's delivery runs
 * outside the test clock. The close callback given to the screen flips closed, which tells the
 * test the screen has ended a send, a save or a discard.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import jakarta.mail.Message
import kotlinx.coroutines.runBlocking
import net.alvorix.mailapp.data.AccountRepository
import net.alvorix.mailapp.data.DesktopMailCache
import net.alvorix.mailapp.data.DesktopSecureStore
import net.alvorix.mailapp.data.DesktopSettingsStore
import net.alvorix.mailapp.data.MailAccount
import net.alvorix.mailapp.data.mail.ComposeAttachment
import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.data.mail.MailService
import net.alvorix.mailapp.desktop.MailtoLink
import net.alvorix.mailapp.mailserver.LocalMailServer
import net.alvorix.mailapp.ui.theme.SentinelTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** The composer's jobs through ComposeScreen and the program's MailViewModel, against the local mail server. */
class ComposeScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private lateinit var vm: MailViewModel
    private lateinit var bob: MailAccount
    /**
     * Becomes true only when ComposeScreen calls its close callback.
     */
    private var closed = false
    /**
     * Per-run value put into subjects, addresses and file names, and passed to awaitMail and find
     * along with the account and folder.
     */
    private val token = LocalMailServer.token()

    @Before
    fun signIn() {
        val alice = LocalMailServer.signIn(LocalMailServer.ALICE, LocalMailServer.ALICE_PASS)
        // Bob's account reuses the server settings Alice signed in with, so the test can read
        // Bob's inbox directly.
        bob = MailAccount(LocalMailServer.BOB, LocalMailServer.BOB_PASS, alice.config)
        vm = MailViewModel(DesktopSecureStore(), DesktopSettingsStore(), DesktopMailCache(), {}, null, {}, null)
        // Zero means a send goes out at once, and a test that needs the countdown sets its own
        // length.
        vm.settingsStore.undoSendSeconds = 0
        // An empty signature keeps prefilled bodies free of signature text, except in tests that
        // set one.
        vm.settingsStore.signaturePersonal = ""
    }

    @After
    fun close() = vm.close()

    /**
     * Sets the content to the themed composer for init, and marks closed when it exits.
     */
    private fun show(init: ComposeInit) = rule.setContent { SentinelTheme { ComposeScreen(vm, init) { closed = true } } }

    /**
     * An editable field whose text matches the label resolved from its resource id; text fields
     * expose their label as text, so this finds the empty field by label.
     */
    private fun field(label: Int) = rule.onNode(hasSetTextAction() and hasText(resolveString(label)))
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Clicks a control of the scrolling form (Send, Undo, Add Cc / Bcc), scrolling it into view first. */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /** The top bar's back arrow: the clickable nearest the top left corner (it has no label). */
    private fun back() {
        // Picks the clickable, non-editable node with the smallest left plus top, so a node at (0,
        // 10) wins over one at (30, 0).
        val arrow = rule.onAllNodes(hasClickAction() and !hasSetTextAction()).fetchSemanticsNodes()
            .minBy { it.boundsInRoot.left + it.boundsInRoot.top }
        // The node is matched again by its semantics id, because the arrow has no text or
        // description to find it by.
        rule.onNode(SemanticsMatcher("back arrow") { it.id == arrow.id }).performClick()
    }

    /** Lets the screen run (its clock and the server's real time) until [done]; 60 s at most. */
    private fun eventually(done: () -> Boolean) {
        // Real wall-clock time, not the test clock, because the wait is for the server's own work.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            // On timeout, the message includes the printed semantics tree, so the failure shows
            // what the screen held.
            check(System.currentTimeMillis() < end) { "timed out:\n" + rule.onRoot().printToString() }
            // The idle wait runs pending compositions and coroutines, and the sleep gives the
            // server 100 ms between polls.
            rule.waitForIdle()
            Thread.sleep(100)
        }
    }

    private fun mail(account: MailAccount, folder: String) = with(LocalMailServer) {
        // The with block brings LocalMailServer's awaitMail extension into scope for this
        // account's service.
        runBlocking { AccountRepository.serviceFor(account).awaitMail(account, folder, token) }
    }

    private fun MailService.count(account: MailAccount, folder: String) = with(LocalMailServer) {
        // Counts the messages find returns in the folder for this run's token.
        runBlocking { find(account, folder, token).size }
    }

    @Test
    fun `a new message waits out the undo countdown, then arrives and is filed in Sent`() {
        vm.settingsStore.undoSendSeconds = 2
        show(ComposeInit.New("INBOX"))
        field(R.string.compose_to).performTextInput(LocalMailServer.BOB)
        field(R.string.compose_subject).performTextInput("Plans $token")
        // With the clock stopped, the countdown cannot run out before the assertion reads its
        // first value.
        rule.mainClock.autoAdvance = false
        tap(resolveString(R.string.compose_send))
        // A single frame is enough to compose the countdown, which still reads 2 because no second
        // has passed.
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText(resolveString(Res.string.compose_sending_countdown, 2)).assertExists()
        // Letting the clock run again lets the countdown finish and the send go through, which
        // ends in the close callback.
        rule.mainClock.autoAdvance = true
        eventually { closed }
        assertEquals("Plans $token", mail(bob, "INBOX").single().subject)
        // The sent copy is filed in the folder that MailRules names as the Sent target.
        assertEquals("Plans $token", mail(vm.account!!, MailRules.sentTarget()).single().subject)
    }

    @Test
    fun `undo during the countdown sends nothing and keeps the message`() {
        vm.settingsStore.undoSendSeconds = 5
        show(ComposeInit.New("INBOX"))
        field(R.string.compose_to).performTextInput(LocalMailServer.BOB)
        field(R.string.compose_subject).performTextInput("Oops $token")
        rule.mainClock.autoAdvance = false
        tap(resolveString(R.string.compose_send))
        // One second into the five-second window, the Undo button is still up.
        rule.mainClock.advanceTimeBy(1_000)
        tap(resolveString(R.string.undo))
        // The clock moves 8 s past the point of undo, well beyond the original deadline, to show
        // that no late send fires.
        rule.mainClock.advanceTimeBy(8_000)
        // After the undo the Send button is back, the subject text is still in the form and the
        // screen has not closed.
        rule.onNodeWithText(resolveString(R.string.compose_send)).assertExists()
        rule.onNodeWithText("Oops $token").assertExists()
        assertFalse(closed)
    }

    @Test
    fun `a missing recipient or a malformed address in any field is named and nothing is sent`() {
        show(ComposeInit.New("INBOX"))
        // Sending with no recipient at all is stopped with the no-recipient message.
        tap(resolveString(R.string.compose_send))
        rule.onNodeWithText(resolveString(R.string.compose_error_no_recipient)).assertExists()
        // The To field has a valid display-name address, so only the malformed Cc address remains
        // to be reported.
        field(R.string.compose_to).performTextInput("Bob <${LocalMailServer.BOB}>")
        tap(resolveString(R.string.compose_add_cc_bcc))
        field(R.string.compose_cc).performTextInput("carol@")
        tap(resolveString(R.string.compose_send))
        // The error names the offending text, "carol@", from the Cc field.
        rule.onNodeWithText(resolveString(R.string.compose_error_bad_address, "carol@")).assertExists()
        assertFalse(closed)
    }

    @Test
    fun `reply all, and forward, prefill recipients, subject prefix, quote and signature`() {
        vm.settingsStore.signaturePersonal = "Alice of Accounts"
        // Read from the server as the reader does: To and Cc as the message has them.
        val sent = LocalMailServer.message("Budget $token", "Numbers attached.", "Bob <${LocalMailServer.BOB}>").apply {
            addRecipients(Message.RecipientType.TO, "carol@example.test")
            setRecipients(Message.RecipientType.CC, "dave@example.test")
        }
        LocalMailServer.append(vm.account!!, "INBOX", sent)
        // Loads the message by its server uid through the view model, so the composer gets the
        // parsed message that the reader would show.
        val original = runBlocking { vm.loadMessage("INBOX", mail(vm.account!!, "INBOX").single().uid) }.message
        // Held in state so that changing it later recomposes the content.
        var init: ComposeInit by mutableStateOf(ComposeInit.Reply("INBOX", original, true))
        // The key on init throws away the composer's state when init changes, so the forward case
        // starts from a fresh form instead of the reply's edits.
        rule.setContent { SentinelTheme { key(init) { ComposeScreen(vm, init) {} } } }
        // Reply all addresses the sender together with the other To recipient, joined with a comma
        // and a space, and copies Cc into Cc.
        rule.onNode(hasSetTextAction() and hasText("Bob <${LocalMailServer.BOB}>, carol@example.test")).assertExists()
        rule.onNode(hasSetTextAction() and hasText("dave@example.test")).assertExists()
        rule.onNode(hasSetTextAction() and hasText("Re: Budget $token")).assertExists()
        // The reply body puts the signature after the "-- " separator line, then a blank line,
        // then the header of the original message.
        rule.onNode(hasSetTextAction() and hasText("-- \nAlice of Accounts\n\n----- Original message -----", substring = true))
            .assertExists()
        // In a reply, the original body is quoted with "> ".
        rule.onNode(hasSetTextAction() and hasText("> Numbers attached.", substring = true)).assertExists()
        init = ComposeInit.Forward("INBOX", original)
        rule.onNode(hasSetTextAction() and hasText("Fwd: Budget $token")).assertExists()
        rule.onNode(hasSetTextAction() and hasText("Alice of Accounts\n\n----- Original message -----", substring = true))
            .assertExists()
        // In a forward, the original body follows on a plain new line, unquoted.
        rule.onNode(hasSetTextAction() and hasText("\nNumbers attached.", substring = true)).assertExists()
    }

    @Test
    fun `typing part of a correspondent offers them and picking one fills the field`() {
        LocalMailServer.append(
            vm.account!!, "INBOX", LocalMailServer.message("Hi $token", from = "Zed Zimmer <$token@example.test>"),
        )
        // Loading the inbox lets the view model learn Zed's address, which is then offered as a
        // suggestion.
        runBlocking { vm.loadMessages("INBOX", true) {} }
        show(ComposeInit.New("INBOX"))
        // The first six characters of the token match the local part of Zed's address.
        field(R.string.compose_to).performTextInput(token.take(6))
        click("Zed Zimmer <$token@example.test>")
        // The picked address is followed by ", " so that the next recipient can be typed straight
        // after it.
        rule.onNode(hasSetTextAction() and hasText("Zed Zimmer <$token@example.test>, ")).assertExists()
    }

    @Test
    fun `attached files travel with the sent message`() {
        val file = ComposeAttachment("notes-$token.txt", "text/plain", "minutes".toByteArray())
        // A draft model that already carries one attachment, so no file picking is needed.
        show(ComposeInit.FromDraft(ComposeModel(to = LocalMailServer.BOB, subject = "Files $token", attachments = listOf(file))))
        rule.onNodeWithText("notes-$token.txt", substring = true).assertExists()
        tap(resolveString(R.string.compose_send))
        eventually { closed }
        assertTrue(mail(bob, "INBOX").single().hasAttachments)
    }

    @Test
    fun `save draft files it in Drafts and closes, it reopens with one signature, and discarding after confirmation deletes it`() {
        // A two-line signature, so that the repeat count below is taken on the second line's text.
        vm.settingsStore.signaturePersonal = "Alice\nof Accounts"
        var init: ComposeInit by mutableStateOf(ComposeInit.New("INBOX"))
        rule.setContent { SentinelTheme { key(init) { ComposeScreen(vm, init) { closed = true } } } }
        field(R.string.compose_subject).performTextInput("Draft $token")
        click(resolveString(R.string.compose_save_draft))
        val drafts = AccountRepository.serviceFor(vm.account!!)
        // The screen closing is not enough: the wait continues until exactly one draft is on the
        // server.
        eventually { closed && drafts.count(vm.account!!, MailRules.draftsTarget()) == 1 }
        closed = false
        // Reopens the saved draft through the view model, using its server uid, and swaps the
        // composer to it through the keyed init.
        init = ComposeInit.FromDraft(runBlocking { vm.openDraft(mail(vm.account!!, MailRules.draftsTarget()).single().uid) })
        val body = rule.onNode(hasSetTextAction() and hasText("of Accounts", substring = true)).fetchSemanticsNode()
        // Splitting on the text and subtracting one counts how often it occurs; 1 means that
        // reopening did not add the signature a second time.
        assertEquals(1, body.config[SemanticsProperties.EditableText].text.split("of Accounts").size - 1)
        back()
        // Leaving a reopened draft asks with the draft wording of the discard prompt.
        rule.onNodeWithText(resolveString(R.string.compose_discard_body_draft)).assertExists()
        click(resolveString(R.string.compose_discard))
        // Discarding after the confirmation removes the draft from the server, so the count falls
        // back to 0.
        eventually { closed && drafts.count(vm.account!!, MailRules.draftsTarget()) == 0 }
    }

    @Test
    fun `leaving an edited message asks first, cancel keeps it and discard closes`() {
        show(ComposeInit.New("INBOX"))
        field(R.string.compose_body).performTextInput("Half a thought")
        back()
        // New, edited text triggers the new-message wording of the discard prompt.
        rule.onNodeWithText(resolveString(R.string.compose_discard_body_new)).assertExists()
        click(resolveString(R.string.cancel))
        rule.onNodeWithText("Half a thought").assertExists()
        assertFalse(closed)
        back()
        click(resolveString(R.string.compose_discard))
        eventually { closed }
    }

    @Test
    fun `a mailto argument opens the composer prefilled`() {
        // The non-mailto argument "--x" is skipped, and %20 in the subject is decoded to a space.
        val model = MailtoLink.firstMailtoArgument(arrayOf("--x", "mailto:${LocalMailServer.BOB}?subject=Lunch%20$token"))!!
        show(ComposeInit.FromDraft(model))
        rule.onNode(hasSetTextAction() and hasText(LocalMailServer.BOB)).assertExists()
        rule.onNode(hasSetTextAction() and hasText("Lunch $token")).assertExists()
    }
}
