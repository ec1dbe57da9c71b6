/*
 * Checks the reader's actions against the local mail server. Each test appends a mail whose
 * subject carries t, shows MessageReadScreen for the folder and uid held in open, and confirms the
 * result on the server through uidIn or find. open is Compose state read inside key(open), so
 * assigning it rebuilds the reader for another message. onGone counts closes in gone, and act
 * waits on that count after each menu action. The snooze test also turns on push and the running
 * checker so that the mail comes back.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import jakarta.mail.Flags
import kotlinx.coroutines.runBlocking
import net.alvorix.mailapp.data.AccountRepository
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.data.mail.SnoozeLogic
import net.alvorix.mailapp.mailserver.LocalMailServer.alice
import net.alvorix.mailapp.mailserver.LocalMailServer.append
import net.alvorix.mailapp.mailserver.LocalMailServer.find
import net.alvorix.mailapp.mailserver.LocalMailServer.message
import net.alvorix.mailapp.mailserver.LocalMailServer.token
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class MessageReadActionsTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * Every subject in these tests includes t, and uidIn and find look mail up by it.
     */
    private val t = token()
    private val vm = readerViewModel()
    /**
     * Because this is mutable state read in showReader's key, a new folder/uid pair recomposes the
     * content and key discards the old reader's state.
     */
    private var open by mutableStateOf("INBOX" to 0L)
    /**
     * Raised by the reader's onGone callback, and compared before and after each act.
     */
    private var gone = 0

    @After
    fun close() = vm.close()

    /** Opens this test's mail in [folder] in the reader, then picks [items] from its actions menu. */
    private fun act(folder: String, vararg items: String) {
        // uidIn gives null unless exactly one mail in the folder matches, and !! then fails the
        // test right there.
        open = folder to uidIn(folder, "Act $t")!!
        rule.awaitShown("Act $t")
        // Taking the count first makes the wait below need a new close, not one left over from an
        // earlier act.
        val before = gone
        // This button opens the menu whose items are clicked in the given order.
        rule.onNodeWithContentDescription(resolveString(14)).performClick()
        items.forEach { rule.onNodeWithText(it).performClick() }
        rule.await("the reader to close") { gone > before }
    }

    private fun showReader() = rule.setContent {
        // Only onGone does anything here; the other callbacks are empty.
        key(open) { MessageReadScreen(vm, open.first, open.second, {}, { _, _ -> }, {}, onGone = { gone++ }) }
    }

    @Test
    fun `star and mark unread are stored on the server`() {
        append(alice, "INBOX", message("Act $t"))
        showReader()
        open = "INBOX" to uidIn("INBOX", t)!!
        rule.awaitShown("Act $t")
        // This action takes effect in place: the test waits for the description resolveString(65)
        // before going on to act.
        rule.onNodeWithContentDescription(resolveString(64)).performClick()
        rule.awaitDescription(resolveString(65))
        act("INBOX", resolveString(81))
        // single() fails unless exactly one INBOX mail carries t, and both flags must then be set
        // on the server copy.
        val summary = runBlocking { AccountRepository.serviceFor(alice).find(alice, "INBOX", t) }.single()
        assertTrue(summary.starred && summary.unread)
    }

    @Test
    fun `mail moves to a folder, to Archive, to Trash, and from Trash is deleted for good`() {
        // The folder name includes t, so it belongs to this test, and it is deleted at the end.
        val box = "Box-$t"
        append(alice, box, message("Other $t"), Flags.Flag.SEEN)
        append(alice, "INBOX", message("Act $t"))
        showReader()
        open = "INBOX" to uidIn("INBOX", t)!!
        rule.awaitShown("Act $t")
        // act picks box from the menu by MailRules.displayName(box), so the folder list must
        // contain it first.
        rule.await("the folders") { vm.folders.any { it.name == box } }
        // Each act opens the mail where the previous step left it: INBOX, then box, then Archive,
        // then Trash, then gone.
        act("INBOX", resolveString(83), MailRules.displayName(box))
        act(box, resolveString(84))
        act("Archive", resolveString(9))
        act("Trash", resolveString(86))
        // uidIn is null in all four folders, so the last step removed the mail rather than moving
        // it.
        listOf("INBOX", box, "Archive", "Trash").forEach { assertNull(uidIn(it, "Act $t")) }
        runBlocking { AccountRepository.serviceFor(alice).deleteFolder(alice.address, alice.password, box) }
    }

    @Test
    fun `snoozed mail moves away and comes back when due`() {
        append(alice, "INBOX", message("Act $t"))
        showReader()
        open = "INBOX" to uidIn("INBOX", t)!!
        rule.awaitShown("Act $t")
        rule.onNodeWithContentDescription(resolveString(14)).performClick()
        rule.onNodeWithText(resolveString(90)).performClick()
        rule.onNodeWithText(resolveString(91)).assertExists()
        rule.onNodeWithText(resolveString(93), substring = true).performClick()
        // This test opened the reader once, so exactly one close means the snooze has finished.
        rule.await("the reader to close") { gone == 1 }
        assertNull(uidIn("INBOX", t))
        // The mail now sits in the snooze folder named by MailRules.snoozedTarget().
        assertTrue(uidIn(MailRules.snoozedTarget(), t) != null)

        // One stored record for this subject is expected, and the return time is later set through
        // it.
        val records = SnoozeLogic.decode(vm.settingsStore.snoozeRecordsEncoded)
        assertEquals(1, records.count { it.subject == "Act $t" })
        // Falls due while the program stays open with push on: a round of the IDLE session returns it.
        vm.settingsStore.pushEnabled = true
        vm.settingsStore.notificationsEnabled = true
        vm.unlock()
        vm.startRunningChecker()
        // Only this mail's record gets returnAtMs = 0, which puts its due time in the past; the
        // other records are re-encoded unchanged.
        vm.settingsStore.snoozeRecordsEncoded =
            SnoozeLogic.encode(records.map { if (it.subject == "Act $t") it.copy(returnAtMs = 0) else it })
        // Passes only when the mail is back in INBOX and its record is gone from the store, within
        // up to 40 s.
        rule.await("the snoozed mail to return", seconds = 40) {
            uidIn("INBOX", t) != null && SnoozeLogic.decode(vm.settingsStore.snoozeRecordsEncoded).none { it.subject == "Act $t" }
        }
    }
}
