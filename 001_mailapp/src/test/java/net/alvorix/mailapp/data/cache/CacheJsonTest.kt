/*
 * Round-trips folders, summaries, messages and correspondent entries through each CacheJson writer
 * and its matching reader and checks that the result equals the input. It then feeds malformed
 * text to the readers. A document that is wrong as a whole must read as null, while bad entries
 * inside a valid array are dropped one by one.
 */
package net.alvorix.mailapp.data.cache

import net.alvorix.mailapp.data.mail.AddressBook
import net.alvorix.mailapp.data.mail.MailAttachment
import net.alvorix.mailapp.data.mail.MailFolder
import net.alvorix.mailapp.data.mail.MailMessage
import net.alvorix.mailapp.data.mail.MailSummary
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CacheJsonTest {
    @Test
    fun `cached folders, summaries, messages and correspondents read back as written`() {
        // The folder flag carries a backslash and the second folder sets its boolean, so escaping
        // and both boolean values are checked.
        val folders = listOf(MailFolder("INBOX", 3, false, setOf("\\HasNoChildren")), MailFolder("Shared.sentinel", 0, true, emptySet()))
        assertEquals(folders, CacheJson.foldersFromJson(CacheJson.foldersToJson(folders)))
        // The first summary has embedded quotes and every optional threading field; the second
        // leaves them out to test the defaults.
        val summaries = listOf(
            MailSummary(9, "Hi \"you\"", "Ann <a@x.example>", "me@x.example", "Mon", true, "", true, true, "INBOX", "<m@x>", "<p@x>", "<o@x> <p@x>"),
            MailSummary(8, "Plain", "b@x.example", "", "", false, "", false, false, "INBOX"),
        )
        assertEquals(summaries, CacheJson.summariesFromJson(CacheJson.summariesToJson(summaries)))
        val message = MailMessage(
            9, "Hi", "Ann <a@x.example>", "me@x.example", "", "Mon", "Body ü", "<p>Body</p>", false, true,
            listOf(MailAttachment("2", "a.pdf", "application/pdf", 1234)), "<m@x>", null,
        )
        assertEquals(message, CacheJson.messageFromJson(CacheJson.messageToJson(message)))
        val people = listOf(AddressBook.Entry("a@x.example", "Ann <a@x.example>", 4))
        assertEquals(people, CacheJson.correspondentsFromJson(CacheJson.correspondentsToJson(people)))
    }

    @Test
    fun `damaged cache text is a miss or loses only the bad entries`() {
        // A top-level object where an array is expected is a miss, not a one-entry list.
        assertNull(CacheJson.summariesFromJson("{\"uid\":1}"))
        // An entry without a uid and a bare number are skipped; only the entry with uid 5
        // survives.
        assertEquals(listOf(5L), CacheJson.summariesFromJson("""[{"subject":"no uid"},3,{"uid":5}]""")!!.map { it.uid })
        // A missing subject is filled with a placeholder rather than rejecting the entry.
        assertEquals("(no subject)", CacheJson.summariesFromJson("""[{"uid":5}]""")!!.single().subject)
        // When the only folder entry has no name, the folder reader returns null rather than an
        // empty list.
        assertNull(CacheJson.foldersFromJson("""[{"unread":1}]"""))
        assertNull(CacheJson.messageFromJson("not json"))
    }
}
