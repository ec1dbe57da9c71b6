package net.alvorix.mailapp.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import net.alvorix.mailapp.data.AccountRepository
import net.alvorix.mailapp.data.DesktopMailCache
import net.alvorix.mailapp.data.DesktopSecureStore
import net.alvorix.mailapp.data.DesktopSettingsStore
import net.alvorix.mailapp.data.MailAccount
import net.alvorix.mailapp.data.mail.ComposeAttachment
import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.MailMessage
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.data.mail.MailService
import net.alvorix.mailapp.desktop.MailtoLink
import net.alvorix.mailapp.mailserver.LocalMailServer
import net.alvorix.mailapp.ui.theme.SentinelTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** The composer's jobs through ComposeScreen and the program's MailViewModel, against the local mail server. */
class ComposeScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private lateinit var vm: MailViewModel
    private lateinit var bob: MailAccount
    private var closed = false
    private val token = LocalMailServer.token()

    @Before
    fun signIn() {
        val alice = LocalMailServer.signIn(LocalMailServer.ALICE, LocalMailServer.ALICE_PASS)
        bob = MailAccount(LocalMailServer.BOB, LocalMailServer.BOB_PASS, alice.config)
        vm = MailViewModel(DesktopSecureStore(), DesktopSettingsStore(), DesktopMailCache(), {}, null, {}, null)
        vm.settingsStore.undoSendSeconds = 0
        vm.settingsStore.signaturePersonal = ""
    }

    private fun show(init: ComposeInit) = rule.setContent { SentinelTheme { ComposeScreen(vm, init) { closed = true } } }

    private fun field(label: Int) = rule.onNode(hasSetTextAction() and hasText(resolveString(label)))
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun back() = rule.onAllNodes(hasClickAction()).onFirst().performClick()

    private fun mail(account: MailAccount, folder: String) = with(LocalMailServer) {
        runBlocking { AccountRepository.serviceFor(account).awaitMail(account, folder, token) }
    }

    private fun MailService.count(account: MailAccount, folder: String) = with(LocalMailServer) {
        runBlocking { find(account, folder, token).size }
    }

    @Test
    fun `a new message waits out the undo countdown, then arrives and is filed in Sent`() {
        vm.settingsStore.undoSendSeconds = 2
        show(ComposeInit.New("INBOX"))
        field(R.string.compose_to).performTextInput(LocalMailServer.BOB)
        field(R.string.compose_subject).performTextInput("Plans $token")
        click(resolveString(R.string.compose_send))
        rule.onNodeWithText(resolveString(Res.string.compose_sending_countdown, 2)).assertExists()
        rule.waitUntil(20_000) { closed }
        assertEquals("Plans $token", mail(bob, "INBOX").single().subject)
        assertEquals("Plans $token", mail(vm.account!!, MailRules.sentTarget()).single().subject)
    }

    @Test
    fun `undo during the countdown sends nothing and keeps the message`() {
        vm.settingsStore.undoSendSeconds = 5
        show(ComposeInit.New("INBOX"))
        field(R.string.compose_to).performTextInput(LocalMailServer.BOB)
        field(R.string.compose_subject).performTextInput("Oops $token")
        click(resolveString(R.string.compose_send))
        click(resolveString(R.string.undo))
        rule.mainClock.advanceTimeBy(8_000)
        rule.onNodeWithText(resolveString(R.string.compose_send)).assertExists()
        rule.onNodeWithText("Oops $token").assertExists()
        assertFalse(closed)
        assertEquals(0, AccountRepository.serviceFor(vm.account!!).count(vm.account!!, MailRules.sentTarget()))
    }

    @Test
    fun `a missing recipient or a malformed address in any field is named and nothing is sent`() {
        show(ComposeInit.New("INBOX"))
        click(resolveString(R.string.compose_send))
        rule.onNodeWithText(resolveString(R.string.compose_error_no_recipient)).assertExists()
        field(R.string.compose_to).performTextInput("Bob <${LocalMailServer.BOB}>")
        click(resolveString(R.string.compose_add_cc_bcc))
        field(R.string.compose_cc).performTextInput("carol@")
        click(resolveString(R.string.compose_send))
        rule.onNodeWithText(resolveString(R.string.compose_error_bad_address, "carol@")).assertExists()
        assertFalse(closed)
    }

    @Test
    fun `reply all, and forward, prefill recipients, subject prefix, quote and signature`() {
        vm.settingsStore.signaturePersonal = "Alice of Accounts"
        val original = MailMessage(
            uid = 1, subject = "Budget", from = "Bob <${LocalMailServer.BOB}>",
            to = "${LocalMailServer.ALICE}, carol@example.test", cc = "dave@example.test", dateText = "Mon 9:00",
            bodyText = "Numbers attached.", htmlBody = null, unread = false, starred = false,
            attachments = emptyList(), messageId = "<b1@example.test>", references = null,
        )
        var init: ComposeInit by mutableStateOf(ComposeInit.Reply("INBOX", original, true))
        rule.setContent { SentinelTheme { key(init) { ComposeScreen(vm, init) {} } } }
        rule.onNode(hasSetTextAction() and hasText("Bob <${LocalMailServer.BOB}>, carol@example.test")).assertExists()
        rule.onNode(hasSetTextAction() and hasText("dave@example.test")).assertExists()
        rule.onNode(hasSetTextAction() and hasText("Re: Budget")).assertExists()
        rule.onNode(hasSetTextAction() and hasText("-- \nAlice of Accounts\n\n----- Original message -----", substring = true))
            .assertExists()
        rule.onNode(hasSetTextAction() and hasText("> Numbers attached.", substring = true)).assertExists()
        init = ComposeInit.Forward("INBOX", original)
        rule.onNode(hasSetTextAction() and hasText("Fwd: Budget")).assertExists()
        rule.onNode(hasSetTextAction() and hasText("Alice of Accounts\n\n----- Original message -----", substring = true))
            .assertExists()
        rule.onNode(hasSetTextAction() and hasText("\nNumbers attached.", substring = true)).assertExists()
    }

    @Test
    fun `typing part of a correspondent offers them and picking one fills the field`() {
        LocalMailServer.append(
            vm.account!!, "INBOX", LocalMailServer.message("Hi $token", from = "Zed Zimmer <$token@example.test>"),
        )
        runBlocking { vm.loadMessages("INBOX", true) {} }
        show(ComposeInit.New("INBOX"))
        field(R.string.compose_to).performTextInput(token.take(6))
        click("Zed Zimmer <$token@example.test>")
        rule.onNode(hasSetTextAction() and hasText("Zed Zimmer <$token@example.test>, ")).assertExists()
    }

    @Test
    fun `attached files travel with the sent message`() {
        val file = ComposeAttachment("notes-$token.txt", "text/plain", "minutes".toByteArray())
        show(ComposeInit.FromDraft(ComposeModel(to = LocalMailServer.BOB, subject = "Files $token", attachments = listOf(file))))
        rule.onNodeWithText("notes-$token.txt", substring = true).assertExists()
        click(resolveString(R.string.compose_send))
        rule.waitUntil(20_000) { closed }
        assertTrue(mail(bob, "INBOX").single().hasAttachments)
    }

    @Test
    fun `save draft files it in Drafts, and discarding after confirmation deletes it`() {
        show(ComposeInit.New("INBOX"))
        field(R.string.compose_subject).performTextInput("Draft $token")
        click(resolveString(R.string.compose_save_draft))
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(resolveString(R.string.compose_draft_saved))).fetchSemanticsNodes().isNotEmpty() }
        val drafts = AccountRepository.serviceFor(vm.account!!)
        assertEquals(1, drafts.count(vm.account!!, MailRules.draftsTarget()))
        back()
        rule.onNodeWithText(resolveString(R.string.compose_discard_body_draft)).assertExists()
        click(resolveString(R.string.compose_discard))
        rule.waitUntil(20_000) { closed }
        assertEquals(0, drafts.count(vm.account!!, MailRules.draftsTarget()))
    }

    @Test
    fun `leaving an edited message asks first, cancel keeps it and discard closes`() {
        show(ComposeInit.New("INBOX"))
        field(R.string.compose_body).performTextInput("Half a thought")
        back()
        rule.onNodeWithText(resolveString(R.string.compose_discard_body_new)).assertExists()
        click(resolveString(R.string.cancel))
        rule.onNodeWithText("Half a thought").assertExists()
        assertFalse(closed)
        back()
        click(resolveString(R.string.compose_discard))
        rule.waitUntil(5_000) { closed }
    }

    @Test
    fun `a mailto argument opens the composer prefilled`() {
        val model = MailtoLink.firstMailtoArgument(arrayOf("--x", "mailto:${LocalMailServer.BOB}?subject=Lunch%20$token"))!!
        show(ComposeInit.FromDraft(model))
        rule.onNode(hasSetTextAction() and hasText(LocalMailServer.BOB)).assertExists()
        rule.onNode(hasSetTextAction() and hasText("Lunch $token")).assertExists()
    }
}
