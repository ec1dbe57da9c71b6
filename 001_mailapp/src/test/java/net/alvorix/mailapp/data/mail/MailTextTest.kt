/*
 * Tests the text helpers in MailText and SignatureText that compose mail: address parsing and
 * validation, reply and forward subjects and bodies, signature placement, and HTML-to-text
 * conversion with entity decoding and byte formatting. One fixed original message feeds the reply
 * and forward cases, so its from, to, subject and two-paragraph body appear in the expected
 * strings.
 */
package net.alvorix.mailapp.data.mail

import jakarta.mail.internet.InternetAddress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MailTextTest {
    /**
     * The blank line in the body checks how an empty line is quoted.
     */
    private val original = MailMessage(
        uid = 7, subject = "Plans", from = "Ann <ann@x.example>", to = "me@mail.example", cc = "",
        dateText = "Mon, Jan 6, 2025 9:00 AM", bodyText = "Line one\n\nLine two", htmlBody = null,
        unread = false, starred = false, attachments = emptyList(), messageId = "<a@x>", references = null,
    )

    @Test
    fun `address fields split outside quotes and every entry is validated`() {
        // Semicolons and commas both split entries, except inside quotes, and the empty entry
        // between two commas is dropped.
        val list = MailText.parseAddressList("\"Doe, Ann\" <ann@x.example>; bob@y.example, ,user@localhost")
        assertEquals(listOf("\"Doe, Ann\" <ann@x.example>", "bob@y.example", "user@localhost"), list)
        // jakarta.mail parses the first entry, so the quoted display name must stay intact.
        assertEquals("ann@x.example", InternetAddress(list[0]).address)
        // Unlike the image policy, extraction keeps the address's original case.
        assertEquals("Ann@X.example", MailText.extractAddress("Ann <Ann@X.example>"))
        // "user@localhost" passes, so a domain without a dot is accepted.
        assertTrue(list.all { MailText.looksLikeAddress(it) })
        // A missing local part or domain, a space, or an empty domain label are each rejected.
        listOf("bob", "bob@", "@x.example", "a b@x.example", "a@x..example").forEach {
            assertFalse(MailText.looksLikeAddress(it), it)
        }
    }

    @Test
    fun `reply and forward prefix the subject once and quote the original under the marker`() {
        assertEquals("Re: Plans", MailText.replySubject("Plans"))
        // An existing prefix is detected whatever its case, and it is kept as written instead of
        // being added again.
        assertEquals("RE: Plans", MailText.replySubject("RE: Plans"))
        assertEquals("Fwd: Plans", MailText.forwardSubject("Plans"))
        // "Fw:" counts as a forward prefix too.
        assertEquals("Fw: Plans", MailText.forwardSubject("Fw: Plans"))

        // With nothing typed, the reply starts with two newlines and then the marker header.
        val reply = MailText.quoteForReply("", original)
        assertTrue(reply.startsWith("\n\n----- Original message -----\nFrom: Ann <ann@x.example>\n"))
        // Each body line gets "> ", and a blank line becomes a bare ">".
        assertTrue(reply.endsWith("> Line one\n>\n> Line two"))
        // The signature goes between the typed text and the quote.
        val signed = SignatureText.forReply("Thanks" + reply, "Me")
        assertTrue(signed.startsWith("Thanks\n\n-- \nMe\n\n----- Original message -----"))
        // A signature inside the quoted original still gets one above the quote.
        assertTrue(SignatureText.forReply("Thanks" + reply + "\n> -- \n> Me", "Me").startsWith("Thanks\n\n-- \nMe\n\n-----"))

        // Unlike a reply, a forward copies the original body unquoted below a header that includes
        // Subject and To.
        val fwd = MailText.forwardBody("FYI", original)
        assertTrue(fwd.startsWith("FYI\n\n----- Original message -----\n"))
        assertTrue(fwd.contains("Subject: Plans\nTo: me@mail.example\n\nLine one\n\nLine two"))
    }

    @Test
    fun `html becomes readable text without scripts, styles or tags`() {
        val html = "<html><head><style>p{color:red}</style></head><body><p>Hi&nbsp;&amp; welcome</p>" +
            "<script>alert(1)</script>Line&#32;2<br>Line 3<ul><li>One</li><li>Two</li></ul></body></html>"
        // Head styles and scripts are removed, entities are decoded, br and block ends become
        // newlines, and list items get bullets.
        assertEquals("Hi & welcome\nLine 2\nLine 3\n• One\n• Two", MailText.htmlToText(html))
        // Decimal and hex numeric references are decoded, and an unknown named entity is left as
        // it is.
        assertEquals("<b> é ☺ &bogus;", MailText.decodeEntities("&lt;b&gt; &#233; &#x263A; &bogus;"))
        assertEquals("512 B", MailText.formatBytes(512))
        // 1536 bytes is 1.5 × 1024, so a kilobyte here is 1024 bytes.
        assertEquals("1.5 KB", MailText.formatBytes(1536L))
    }
}
