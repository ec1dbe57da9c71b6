/*
 * Checks image attachments in the reader against the local mail server. It appends a mail with a
 * text part and a PNG part, opens it in MessageReadScreen, clicks the attachment's name and waits
 * for the preview's description. It then calls saveAttachment directly: once with a writer into a
 * temporary file, then with a writer that throws. Note and error are Compose state values that
 * show how each call ended.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMultipart
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import net.alvorix.mailapp.mailserver.LocalMailServer.alice
import net.alvorix.mailapp.mailserver.LocalMailServer.append
import net.alvorix.mailapp.mailserver.LocalMailServer.message
import net.alvorix.mailapp.mailserver.LocalMailServer.token
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
    fun `an image attachment is previewed in the reader and saved to a file`() {
        // The same bytes are sent in the mail and compared with the saved file.
        val photo = png()
        append(alice, "INBOX", message("Files $t").apply {
            setContent(MimeMultipart().apply {
                addBodyPart(MimeBodyPart().apply { setText("See attached.") })
                addBodyPart(bytesPart(photo, "image/png", "photo-$t.png"))
            })
        })
        // The uid is taken before the reader is shown, because MessageReadScreen needs it.
        val uid = uidIn("INBOX", t)!!
        rule.setContent { MessageReadScreen(vm, "INBOX", uid, {}, { _, _ -> }, {}, {}) }
        rule.awaitShown("photo-$t.png", substring = true)
        rule.onNodeWithText("photo-$t.png", substring = true).performClick()
        // Clicking the name opens the preview, which the test detects by its content description.
        rule.awaitDescription(resolveString(244))

        // Saving: what the Save icon's dialog hands back is a writer for the chosen file (the dialog
        // itself needs a display); the reader's save step downloads the part into it.
        val target = File(Files.createTempDirectory("saved-$t").toFile(), "kept.png")
        val note = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        // Loads the message through vm to get the attachment entry that saveAttachment takes.
        // single() fails unless the mail has exactly one attachment.
        val att = runBlocking { vm.loadMessage("INBOX", uid) }.message.attachments.single()
        runBlocking { saveAttachment(vm, "INBOX", uid, att, target::writeBytes, "saved", "failed", note, error) }
        // The bytes downloaded from the server match the original PNG, so the part went through
        // unchanged.
        assertArrayEquals(photo, target.readBytes())
        // Success sets only the note, with the "saved" text passed in, and leaves error null.
        assertEquals("saved" to null, note.value to error.value)
        // A writer that throws IOException must end in the "failed" text on error, and no
        // exception may escape the call.
        runBlocking { saveAttachment(vm, "INBOX", uid, att, { throw java.io.IOException("disk full") }, "saved", "failed", note, error) }
        assertEquals("failed", error.value)
    }
}
