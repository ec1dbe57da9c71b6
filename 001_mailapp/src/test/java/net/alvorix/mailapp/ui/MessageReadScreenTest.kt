/*
 * Holds helpers shared by the reader tests, and tests of MessageReadScreen itself. The helpers
 * build a signed-in view model, a small PNG, MIME parts and HTML mails, look up a uid and wait
 * with a time limit. showReader wraps the reader in a UriHandler and a ClipboardManager that
 * record into opened and copied. It also wraps it in key(open, reopen), so changing either
 * rebuilds the screen. Reply and forward are logged into handed. The tests cover headers and read
 * marking, the formatted and plain views, remote images counted by a local HTTP server, links, the
 * offline copy and the hand-off to the composer.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import com.sun.net.httpserver.HttpServer
import jakarta.activation.DataHandler
import jakarta.mail.Part
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import net.alvorix.mailapp.data.AccountRepository
import net.alvorix.mailapp.data.DesktopMailCache
import net.alvorix.mailapp.data.DesktopSecureStore
import net.alvorix.mailapp.data.DesktopSettingsStore
import net.alvorix.mailapp.data.mail.MailMessage
import net.alvorix.mailapp.mailserver.LocalMailServer
import net.alvorix.mailapp.mailserver.LocalMailServer.ALICE
import net.alvorix.mailapp.mailserver.LocalMailServer.ALICE_PASS
import net.alvorix.mailapp.mailserver.LocalMailServer.BOB
import net.alvorix.mailapp.mailserver.LocalMailServer.append
import net.alvorix.mailapp.mailserver.LocalMailServer.find
import net.alvorix.mailapp.mailserver.LocalMailServer.message
import net.alvorix.mailapp.mailserver.LocalMailServer.token
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** A signed-in MailViewModel as the program builds it, for alice on the local mail server. */
internal fun readerViewModel(): MailViewModel {
    // Sign-in happens before the view model is built from the desktop stores.
    LocalMailServer.signIn(ALICE, ALICE_PASS)
    // Unlike freshViewModel, this clears no store, so whatever the stores already hold is kept.
    return MailViewModel(DesktopSecureStore(), DesktopSettingsStore(), DesktopMailCache(), {}, null, {}, null)
}

/**
 * A 6×6 RGB image encoded as PNG in memory; a new BufferedImage is all black.
 */
internal fun png(): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(BufferedImage(6, 6, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

/**
 * The part takes its content type from the data source. A file name is set only when name is
 * given, so the inline logo in htmlMessage has none.
 */
internal fun bytesPart(bytes: ByteArray, type: String, name: String? = null) = MimeBodyPart().apply {
    dataHandler = DataHandler(ByteArrayDataSource(bytes, type))
    name?.let { fileName = it }
}

/** A mail with a plain and an HTML body; [inline] becomes the related part with Content-ID <logo@t>. */
internal fun htmlMessage(subject: String, html: String, from: String = BOB, inline: ByteArray? = null) =
    message(subject, from = from).apply {
        // In a multipart/alternative, the later part is the preferred one, so HTML comes after the
        // plain text.
        val alternative = MimeMultipart("alternative").apply {
            addBodyPart(MimeBodyPart().apply { setText("Plain text of $subject") })
            addBodyPart(MimeBodyPart().apply { setContent(html, "text/html; charset=utf-8") })
        }
        // Without inline, the alternative is the whole body. With it, a multipart/related holds
        // the alternative first and the image second.
        setContent(if (inline == null) alternative else MimeMultipart("related").apply {
            addBodyPart(MimeBodyPart().apply { setContent(alternative) })
            // The Content-ID matches a cid:logo@t source in the HTML, and the disposition marks
            // the image as inline.
            addBodyPart(bytesPart(inline, "image/png").apply { setHeader("Content-ID", "<logo@t>"); disposition = Part.INLINE })
        })
    }

/**
 * singleOrNull makes this null both when no mail matches and when several do.
 */
internal fun uidIn(folder: String, t: String): Long? =
    runBlocking { AccountRepository.serviceFor(LocalMailServer.alice).find(LocalMailServer.alice, folder, t) }.singleOrNull()?.uid

/** Waits up to 20 s for [condition] (the desktop rule's own waitUntil never times out). */
internal fun ComposeContentTestRule.await(what: String, condition: () -> Boolean) {
    // The deadline is 20 s in nanoseconds on the monotonic nanoTime clock.
    val end = System.nanoTime() + 20_000_000_000
    // The deadline is part of the condition, so waitUntil returns once time is up.
    waitUntil { condition() || System.nanoTime() > end }
    // The condition is checked again after the wait, so a timeout fails with the label and not
    // silently.
    check(condition()) { "Timed out waiting for $what" }
}

internal fun ComposeContentTestRule.awaitShown(text: String, substring: Boolean = false) =
    await(text) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeContentTestRule.awaitDescription(text: String) =
    await(text) { onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

@OptIn(ExperimentalTestApi::class)
class MessageReadScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val t = token()
    private val vm = readerViewModel()
    private var open by mutableStateOf("INBOX" to 0L)
    /**
     * Raising this rebuilds the reader for the same message through key.
     */
    private var reopen by mutableStateOf(0)
    /**
     * URIs the reader asked to open, recorded instead of opened.
     */
    private val opened = mutableListOf<String>()
    private val handed = mutableListOf<String>()
    /**
     * The clipboard's content; getText hands it back.
     */
    private var copied: AnnotatedString? = null

    @After
    fun close() = vm.close()

    private fun showReader() = rule.setContent {
        val uris = object : UriHandler { override fun openUri(uri: String) { opened += uri } }
        val clipboard = object : ClipboardManager {
            override fun setText(annotatedString: AnnotatedString) { copied = annotatedString }
            override fun getText() = copied
        }
        CompositionLocalProvider(LocalUriHandler provides uris, LocalClipboardManager provides clipboard) {
            key(open, reopen) {
                MessageReadScreen(
                    vm, open.first, open.second, onBack = {},
                    onReply = { m: MailMessage, all: Boolean -> handed += "reply $all ${m.subject}" },
                    onForward = { m: MailMessage -> handed += "forward ${m.subject}" }, onGone = {},
                )
            }
        }
    }

    @Test
    fun `the reader shows the headers, marks the mail read, and switches between formatted and plain views`() {
        // The HTML includes the inline image by its cid, and the image's alt text lets the test
        // find it.
        append(LocalMailServer.alice, "INBOX", htmlMessage("Read $t", "<h1>Hello $t</h1><img src=\"cid:logo@t\" alt=\"inline $t\">", inline = png()))
        open = "INBOX" to uidIn("INBOX", t)!!
        showReader()
        rule.awaitShown("Hello $t")
        rule.onNodeWithText("Read $t").assertExists()
        rule.onNodeWithText(BOB).assertExists()
        rule.onNodeWithText(ALICE).assertExists()
        rule.awaitDescription("inline $t")
        // Opening the mail cleared its unread state on the server.
        assertFalse(runBlocking { AccountRepository.serviceFor(LocalMailServer.alice).find(LocalMailServer.alice, "INBOX", t) }.single().unread)

        // After the switch, the plain part is shown and the HTML heading is gone; the next click
        // switches back.
        rule.onNodeWithText(resolveString(71)).performClick()
        rule.awaitShown("Plain text of Read $t")
        rule.onNodeWithText("Hello $t").assertDoesNotExist()
        rule.onNodeWithText(resolveString(70)).performClick()
        rule.awaitShown("Hello $t")
    }

    @Test
    fun `remote images load once on request, and always for a sender once asked`() {
        val hits = AtomicInteger()
        // Port 0 takes a free port. Each request to /r.png raises hits, so the count shows how
        // often the image was fetched.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/r.png") { x -> hits.incrementAndGet(); val b = png(); x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) } }
            start()
        }
        try {
            val sender = "news-$t@example.test"
            val html = "<h1>News $t</h1><img src=\"http://127.0.0.1:${server.address.port}/r.png\" alt=\"remote $t\">"
            append(LocalMailServer.alice, "INBOX", htmlMessage("First $t", html, from = sender))
            append(LocalMailServer.alice, "INBOX", htmlMessage("Second $t", html, from = sender))
            val (first, second) = listOf("First $t", "Second $t").map { uidIn("INBOX", it)!! }
            open = "INBOX" to first
            showReader()
            // Before loading, the alt text shows in brackets, and no request has been made.
            rule.awaitShown("[remote $t]")
            assertEquals(0, hits.get())
            rule.onNodeWithText(resolveString(73)).performClick()
            rule.awaitDescription("remote $t")
            // One click leads to exactly one fetch.
            assertEquals(1, hits.get())

            open = "INBOX" to second
            rule.awaitShown("[remote $t]")
            // This choice adds the sender to alwaysLoadImageSenders, as the assertion below
            // checks.
            rule.onNodeWithText(resolveString(74)).performClick()
            rule.awaitDescription("remote $t")
            assertTrue(sender in vm.settingsStore.alwaysLoadImageSenders)

            open = "INBOX" to first
            rule.awaitShown("First $t")
            rule.awaitDescription("remote $t")
            // 3 = one fetch from the first click, one from the second mail, and one when the first
            // mail reopens with no click, because its sender is now listed.
            assertEquals(3, hits.get())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `a link opens on a click and is copied from its menu`() {
        val url = "https://example.test/$t"
        append(LocalMailServer.alice, "INBOX", htmlMessage("Link $t", "<p><a href=\"$url\">Visit $t</a></p>"))
        open = "INBOX" to uidIn("INBOX", t)!!
        showReader()
        rule.awaitShown("Visit $t")
        rule.onNodeWithText("Visit $t").performMouseInput { click(center) }
        // runOnIdle reads opened after the click has been handled.
        rule.runOnIdle { assertEquals(listOf(url), opened) }

        // A right click opens the link's menu; clicking its item copies the URL, and the menu is
        // then gone.
        rule.onNodeWithText("Visit $t").performMouseInput { rightClick(center) }
        rule.onNodeWithText(resolveString(291)).performClick()
        rule.runOnIdle { assertEquals(url, copied?.text) }
        rule.onNodeWithText(resolveString(291)).assertDoesNotExist()
    }

    @Test
    fun `offline, the reader shows the saved copy with its banner`() {
        append(LocalMailServer.alice, "INBOX", message("Saved $t", body = "Kept for offline $t"))
        open = "INBOX" to uidIn("INBOX", t)!!
        showReader()
        rule.awaitShown("Kept for offline $t")
        // Port 1 gives the reader an IMAP endpoint it cannot reach, and refreshService puts the
        // changed account to use.
        vm.account = vm.account!!.let { it.copy(config = it.config.copy(imapPort = 1)) }
        vm.refreshService()
        // The reader is rebuilt, so it loads again, now offline.
        reopen++
        rule.awaitShown(resolveString(18, "\u0000").substringAfter('\u0000'), substring = true)
        rule.onNodeWithText("Kept for offline $t").assertExists()
    }

    @Test
    fun `reply, reply all and forward hand the message to the composer`() {
        append(LocalMailServer.alice, "INBOX", message("Answer $t"))
        open = "INBOX" to uidIn("INBOX", t)!!
        showReader()
        rule.awaitShown("Answer $t")
        // Clicked in order, so handed must list reply without all, reply with all, then forward.
        listOf(87, 88, 89).forEach { rule.onNodeWithText(resolveString(it)).performClick() }
        rule.runOnIdle {
            assertEquals(listOf("reply false Answer $t", "reply true Answer $t", "forward Answer $t"), handed)
        }
    }
}
