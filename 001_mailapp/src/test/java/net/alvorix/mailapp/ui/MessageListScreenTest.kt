/*
 * Renders MessageListScreen over a real MailViewModel signed in to the local mail server, and
 * checks the server for the results of list actions. ListScreen gives each test a folder named
 * with a run token, and records what the screen passes to its callbacks for opening a message or a
 * draft. It switches the default locale to English while the test runs. Its waits poll the rule
 * with their own deadline, and its close method deletes the test's folders and draft. Tests that
 * watch the undo snackbar stop the test clock so that idling does not dismiss it. The After step
 * signs Alice in again, because the offline test saves her account with an unreachable IMAP port.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import java.net.ServerSocket
import java.util.Locale
import kotlinx.coroutines.runBlocking
import net.alvorix.mailapp.data.AccountRepository
import net.alvorix.mailapp.data.DesktopMailCache
import net.alvorix.mailapp.data.DesktopSecureStore
import net.alvorix.mailapp.data.DesktopSettingsStore
import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.SearchFilter
import net.alvorix.mailapp.mailserver.LocalMailServer
import net.alvorix.mailapp.mailserver.LocalMailServer.ALICE
import net.alvorix.mailapp.mailserver.LocalMailServer.ALICE_PASS
import net.alvorix.mailapp.mailserver.LocalMailServer.append
import net.alvorix.mailapp.mailserver.LocalMailServer.message
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** The list screen (and its search) as AppRoot shows it, over the real view model and stubs/mailserver. */
internal class ListScreen(private val rule: ComposeContentTestRule) {
    /**
     * A per-run token used in folder names and subjects, so that server searches find only this
     * run's mail.
     */
    val t = LocalMailServer.token()
    val box = "List-$t"
    val otherBox = "ListB-$t"
    val alice = LocalMailServer.signIn(ALICE, ALICE_PASS)
    val mail = AccountRepository.serviceFor(alice)
    /**
     * A var, so the offline test can replace it with a model built after the account changed.
     */
    var vm = newViewModel()
    /**
     * The folder and uid last passed to the screen's open callback.
     */
    var opened: Pair<String, Long>? = null
    /**
     * The model last passed to the screen's draft callback, which close also uses to delete the
     * draft.
     */
    var draft: ComposeModel? = null
    /**
     * Saves the previous default locale while setting English for the duration of the test, and
     * close restores it.
     */
    private val locale = Locale.getDefault().also { Locale.setDefault(Locale.ENGLISH) }

    fun newViewModel() = MailViewModel(DesktopSecureStore(), DesktopSettingsStore(), DesktopMailCache(), {}, null, {}, null)

    /** Set to false to leave the screen, as opening a message or going back does. */
    var shown by mutableStateOf(true)

    fun show(folder: String = box) = rule.setContent {
        // Because the lambda reads shown, setting shown to false takes the screen out of
        // composition.
        if (shown) MessageListScreen(vm, folder, {}, { f, uid -> opened = f to uid }, {}, { draft = it })
    }

    /** Nodes showing [text], the search field left out. */
    fun rows(text: String, part: Boolean = false) =
        rule.onAllNodes(hasText(text, substring = part) and !hasSetTextAction()).fetchSemanticsNodes().size

    /** Waits up to 60 s for [done] (Compose 1.7.3 desktop's own waitUntil timeout never fires). */
    fun await(what: String, done: () -> Boolean) {
        val end = System.nanoTime() + 60_000_000_000
        // The deadline check lets waitUntil return, and the check afterwards turns a timeout into
        // a failure that names what was awaited.
        rule.waitUntil { done() || System.nanoTime() > end }
        check(done()) { "timed out waiting for $what" }
    }

    /**
     * Waits for an exact count, so a count of 0 waits until the row is gone.
     */
    fun waitFor(text: String, count: Int = 1) = await("$count x $text") { rows(text) == count }

    fun onServer(folder: String, text: String, filter: SearchFilter = SearchFilter.ALL) =
        runBlocking { mail.search(ALICE, ALICE_PASS, folder, text, filter = filter) }

    /** Closes the view model and removes what the test put on the server. */
    fun close() {
        vm.close()
        runBlocking {
            // Each delete is wrapped in runCatching, so a folder that was never created does not
            // stop the cleanup.
            listOf(box, otherBox).forEach { runCatching { mail.deleteFolder(ALICE, ALICE_PASS, it) } }
            // Only a test that opened a draft has a draft uid to remove.
            draft?.draftUid?.let { runCatching { mail.deleteDraft(ALICE, ALICE_PASS, it) } }
        }
        mail.clearCache()
        Locale.setDefault(locale)
    }
}

class MessageListScreenTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var s: ListScreen

    @Before fun open() { s = ListScreen(rule) }

    @After fun close() {
        s.close()
        // Restores the saved account to the live server settings for the next test.
        LocalMailServer.signIn(ALICE, ALICE_PASS)
    }

    @Test
    fun `the newest page comes first and a pull refreshes it`() {
        append(s.alice, s.box, message("Older ${s.t}"))
        append(s.alice, s.box, message("Newer ${s.t}"))
        s.show()
        s.waitFor("Newer ${s.t}")
        val top = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        // A smaller top value means higher on screen, so the newer message is listed first.
        assertTrue(top("Newer ${s.t}") < top("Older ${s.t}"))
        append(s.alice, s.box, message("Fresh ${s.t}"))
        // Fresh is on the server but not yet listed; only the swipe-down refresh brings it in.
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        s.waitFor("Fresh ${s.t}")
    }

    @Test
    fun `offline, the saved copy shows under its banner`() {
        append(s.alice, s.box, message("Saved ${s.t}"))
        // Loads the folder once while the server is reachable, so the cache holds a copy.
        runBlocking { s.vm.loadMessages(s.box, false, null) }
        s.vm.close()
        // Opens a socket on a free port and closes it at once, leaving a port on which nothing
        // listens.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Saves Alice's account with that dead IMAP port, so the new view model cannot reach the
        // server.
        AccountRepository(DesktopSecureStore()).saveAccount(ALICE, ALICE_PASS, LocalMailServer.host, closedPort, LocalMailServer.smtpPort)
        s.vm = s.newViewModel()
        s.show()
        s.waitFor("Saved ${s.t}")
        s.await("the banner") { s.rows("saved copy", true) == 1 }
        // The view model reports that the list came from the cache.
        assertTrue(s.vm.listFromCache)
    }

    @Test
    fun `a thread of one subject expands and collapses`() {
        append(s.alice, s.box, message("Thread ${s.t}", body = "first"))
        append(s.alice, s.box, message("Thread ${s.t}", body = "second"))
        s.show()
        s.waitFor("Thread ${s.t}")
        // Two messages with the same subject show as one thread row until it is expanded.
        rule.onNodeWithContentDescription("Expand thread").performClick()
        s.waitFor("Thread ${s.t}", 2)
        rule.onNodeWithContentDescription("Collapse thread").performClick()
        s.waitFor("Thread ${s.t}")
    }

    @Test
    fun `the star is set on the server and shown`() {
        append(s.alice, s.box, message("Shine ${s.t}"))
        s.show()
        s.waitFor("Shine ${s.t}")
        rule.onNodeWithContentDescription("Star").performClick()
        s.await("the star") { rule.onAllNodesWithContentDescription("Unstar").fetchSemanticsNodes().isNotEmpty() }
        // Only the starred search finds the message, so the star reached the server.
        assertEquals(1, s.onServer(s.box, s.t, SearchFilter.STARRED).size)
    }

    @Test
    fun `a swipe deletes or archives once the snackbar closes, and undo keeps the message`() {
        append(s.alice, s.box, message("Keep ${s.t}"))
        append(s.alice, s.box, message("Go ${s.t}"))
        s.show()
        s.waitFor("Keep ${s.t}")
        // The clock stands still while the snackbar is up, or idling would run out its time.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Keep ${s.t}").performTouchInput { swipeLeft() }
        // One second is enough for the row to leave the list while the snackbar is still up.
        rule.mainClock.advanceTimeBy(1_000)
        assertEquals(0, s.rows("Keep ${s.t}"))
        // Undo before the snackbar ends brings the row back, and the message was never removed
        // from the server.
        rule.onNodeWithText("Undo").performClick()
        rule.mainClock.autoAdvance = true
        s.waitFor("Keep ${s.t}")
        assertEquals(1, s.onServer(s.box, "Keep ${s.t}").size)
        // A right swipe archives rather than deletes.
        rule.onNodeWithText("Go ${s.t}").performTouchInput { swipeRight() }
        s.waitFor("Go ${s.t}", 0)
        // With the clock running, the snackbar ends and the message moves to Archive.
        s.await("the archived copy") { s.onServer("Archive", "Go ${s.t}").isNotEmpty() }
        assertTrue(s.onServer(s.box, "Go ${s.t}").isEmpty())
        assertEquals(1, s.onServer(s.box, "Keep ${s.t}").size)
        // Leaving the screen while the snackbar is up still deletes the message.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Keep ${s.t}").performTouchInput { swipeLeft() }
        rule.mainClock.advanceTimeBy(1_000)
        // Leaves the screen while the snackbar is still up, as going back would.
        s.shown = false
        rule.mainClock.autoAdvance = true
        s.await("the deleted copy") { s.onServer(s.box, "Keep ${s.t}").isEmpty() }
        // The left-swiped message ends up in Trash.
        assertEquals(1, s.onServer("Trash", "Keep ${s.t}").size)
    }

    @Test
    fun `a saved draft opens in the composer`() {
        // Stored straight into Drafts, so the screen opens it as a draft.
        append(s.alice, "Drafts", message("Draft ${s.t}", body = "half written", from = ALICE, to = LocalMailServer.BOB))
        s.show("Drafts")
        s.waitFor("Draft ${s.t}")
        rule.onNodeWithText("Draft ${s.t}").performClick()
        // Clicking a row in Drafts calls the draft callback instead of the open callback.
        s.await("the draft") { s.draft != null }
        assertEquals("Draft ${s.t}", s.draft!!.subject)
        assertTrue(s.draft!!.body.contains("half written"))
        // The model carries the server uid of the draft, so the composer can replace it later.
        assertTrue(s.draft!!.draftUid != null)
    }
}
