/*
 * Drives the message list's search through the Compose test rule, against mail appended to the
 * local mail server. Before each test, three messages go into s.box: Alpha with no flags, Beta
 * seen and flagged, and Gamma seen with a two-part body whose second part carries a file name. The
 * tests type queries and click the filter chips, the recent-search chips or the all-folders
 * switch. search submits a query in the one editable field, and shows then waits until exactly the
 * named subjects are listed.
 */
package net.alvorix.mailapp.ui

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import jakarta.mail.Flags
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMultipart
import net.alvorix.mailapp.mailserver.LocalMailServer
import net.alvorix.mailapp.mailserver.LocalMailServer.ALICE
import net.alvorix.mailapp.mailserver.LocalMailServer.ALICE_PASS
import net.alvorix.mailapp.mailserver.LocalMailServer.append
import net.alvorix.mailapp.mailserver.LocalMailServer.message
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test

class MessageListSearchTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var s: ListScreen

    /**
     * Runs before every test, so each test gets a new s and the same three messages whose subjects
     * carry s.t.
     */
    @Before fun open() {
        s = ListScreen(rule)
        append(s.alice, s.box, message("Alpha ${s.t}"))
        // Alpha is the only one of the three without SEEN, and Beta is the only one with FLAGGED.
        // These are the splits the UNREAD and STARRED chips are expected to find.
        append(s.alice, s.box, message("Beta ${s.t}"), Flags.Flag.SEEN, Flags.Flag.FLAGGED)
        append(s.alice, s.box, message("Gamma ${s.t}").apply {
            // Gamma alone has a part with a file name, and the first test expects it alone under
            // ATTACHMENTS.
            setContent(MimeMultipart(MimeBodyPart().apply { setText("see the file") },
                MimeBodyPart().apply { setText("data"); fileName = "notes.txt" }))
        }, Flags.Flag.SEEN)
    }

    @After fun close() = s.close()

    /**
     * All three steps look up the node by hasSetTextAction, so exactly one editable field may be
     * on screen. Clearing comes first because performTextInput would otherwise add the query to
     * the previous one. The IME action then submits it.
     */
    private fun search(query: String) {
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput(query)
        rule.onNode(hasSetTextAction()).performImeAction()
    }

    /**
     * Passes when each of Alpha, Beta and Gamma (with s.t) shows in exactly one row if named and
     * in no row otherwise. For example, shows("Beta") needs the counts 0, 1 and 0, and shows()
     * needs none of the three listed.
     */
    private fun shows(vararg names: String) = s.await(names.joinToString()) {
        listOf("Alpha", "Beta", "Gamma").all { s.rows("$it ${s.t}") == if (it in names) 1 else 0 }
    }

    @Test
    fun `search in this folder finds by text, and the filters narrow it`() {
        s.show()
        // Searching starts only after the folder's list shows the mail.
        s.waitFor("Gamma ${s.t}")
        rule.onNodeWithContentDescription("Search").performClick()
        search("Alpha ${s.t}")
        shows("Alpha")
        // s.t alone is in all three subjects, so the plain query matches everything, and the chips
        // below narrow that result.
        search(s.t)
        shows("Alpha", "Beta", "Gamma")
        rule.onNodeWithText("UNREAD").performClick()
        shows("Alpha")
        rule.onNodeWithText("STARRED").performClick()
        // Beta is already read, so it could not appear if STARRED were added to UNREAD: each chip
        // replaces the previous one.
        shows("Beta")
        rule.onNodeWithText("ATTACHMENTS").performClick()
        shows("Gamma")
        rule.onNodeWithText("ALL").performClick()
        shows("Alpha", "Beta", "Gamma")
        // With search closed, the folder's own list is back with all three.
        rule.onNodeWithContentDescription("Close search").performClick()
        shows("Alpha", "Beta", "Gamma")
    }

    @Test
    fun `recent searches show as chips that run again`() {
        s.show()
        s.waitFor("Gamma ${s.t}")
        rule.onNodeWithContentDescription("Search").performClick()
        search("Alpha ${s.t}")
        shows("Alpha")
        search("Beta ${s.t}")
        shows("Beta")
        // Newest first, as read through a new view model from s. take(2) checks only the two
        // searches made here.
        assertEquals(listOf("Beta ${s.t}", "Alpha ${s.t}"), s.newViewModel().recentSearches.take(2))
        // With the field empty, the recent-search chips take the results' place.
        rule.onNode(hasSetTextAction()).performTextClearance()
        s.await("the recent chips") { s.rows("Recent searches") == 1 }
        rule.onNodeWithText("Alpha ${s.t}").performClick()
        shows("Alpha")
    }

    @Test
    fun `all folders are searched, with the summary and each row's folder, and a row opens in its folder`() {
        val other = s.otherBox
        append(s.alice, other, message("Far ${s.t}"))
        // The new folder must reach vm.folders before all-folders search can cover it.
        s.vm.loadFolders()
        s.await("the folders") { s.vm.folders.any { it.name == other } }
        s.show()
        s.waitFor("Gamma ${s.t}")
        rule.onNodeWithContentDescription("Search").performClick()
        // The switch is the toggleable node next to the "All folders" text.
        rule.onNode(isToggleable() and hasAnySibling(hasText("All folders"))).performClick()
        search("Far ${s.t}")
        s.waitFor("Far ${s.t}")
        // The summary: every folder searched, or (a folder refused) how many were.
        s.await("the summary") { s.rows("Searching every folder", true) + s.rows("Searched ", true) == 1 }
        // None of Alpha, Beta or Gamma matches the "Far" query, so none of them is listed.
        shows()
        rule.onNodeWithText(other, substring = true).assertExists()
        // The query field holds the same text, so !hasSetTextAction() picks the result row instead
        // of the field.
        rule.onNode(hasText("Far ${s.t}") and !hasSetTextAction()).performClick()
        // The opened pair must be the other folder and the message's uid there, as looked up on
        // the server, not a uid in s.box.
        assertEquals(other to s.onServer(other, "Far ${s.t}").single().uid, s.opened)
        // A swiped result leaves the results at once.
        rule.onNode(hasText("Far ${s.t}") and !hasSetTextAction()).performTouchInput { swipeRight() }
        s.waitFor("Far ${s.t}", 0)
    }
}
