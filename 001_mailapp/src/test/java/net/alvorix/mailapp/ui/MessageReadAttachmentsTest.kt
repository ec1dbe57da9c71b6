package net.alvorix.mailapp.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMultipart
import java.awt.EventQueue
import java.awt.FileDialog
import java.awt.Window
import java.io.File
import java.nio.file.Files
import kotlin.concurrent.thread
import net.alvorix.mailapp.mailserver.LocalMailServer.alice
import net.alvorix.mailapp.mailserver.LocalMailServer.append
import net.alvorix.mailapp.mailserver.LocalMailServer.message
import net.alvorix.mailapp.mailserver.LocalMailServer.token
import org.junit.After
import org.junit.Rule
import org.junit.Test

class MessageReadAttachmentsTest {
    @get:Rule
    val rule = createComposeRule()
    private val t = token()
    private val vm = readerViewModel()

    @After
    fun close() = vm.close()

    @Test
    fun `an image attachment is previewed in the reader and saved to the file chosen in the save dialog`() {
        val photo = png()
        append(alice, "INBOX", message("Files $t").apply {
            setContent(MimeMultipart().apply {
                addBodyPart(MimeBodyPart().apply { setText("See attached.") })
                addBodyPart(bytesPart(photo, "image/png", "photo-$t.png"))
            })
        })
        val uid = uidIn("INBOX", t)!!
        rule.setContent { MessageReadScreen(vm, "INBOX", uid, {}, { _, _ -> }, {}, {}) }
        rule.awaitText("photo-$t.png", substring = true)
        rule.onNodeWithText("photo-$t.png", substring = true).performClick()
        rule.awaitDescription(resolveString(244))

        // Answers the save dialog the way a user would: a folder and a name, then OK.
        val target = File(Files.createTempDirectory("saved-$t").toFile(), "kept.png")
        thread(isDaemon = true) {
            repeat(200) {
                Thread.sleep(100)
                val dialog = Window.getWindows().filterIsInstance<FileDialog>().firstOrNull { it.isShowing }
                if (dialog != null) {
                    return@thread EventQueue.invokeLater { dialog.directory = target.parent; dialog.file = target.name; dialog.isVisible = false }
                }
            }
        }
        rule.onNodeWithContentDescription(resolveString(8)).performClick()
        rule.waitUntil(20_000) { target.isFile && target.readBytes().contentEquals(photo) }
        rule.awaitText(resolveString(78))
    }
}
