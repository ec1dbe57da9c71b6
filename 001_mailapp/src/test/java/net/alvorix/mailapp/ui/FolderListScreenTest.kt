/*
 * Renders FolderListScreen over view models built by freshViewModel, each set up by its own
 * lambda, against the local mail server. The tests check folder order, unread counts, the
 * shared-folder section and the account header, the load-error, retry and offline states, the
 * create, rename and delete dialogs, and the empty state. Screen positions are compared through
 * the top edge of each node's bounds, and rows further down are reached by scrolling the list to
 * their text. The offline test points the IMAP port at a Relay, a loopback forwarder it can cut,
 * so the server seems to go down without stopping it. Each test closes its view model in a finally
 * block, and tests that create folders also delete them there.
 */
package net.alvorix.mailapp.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import net.alvorix.mailapp.data.AccountRepository
import net.alvorix.mailapp.data.DesktopSecureStore
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.data.mail.MailService
import net.alvorix.mailapp.mailserver.LocalMailServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class FolderListScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val server = LocalMailServer
    /**
     * A folder that the screen lists under SHARED FOLDERS, with the display name "Sentinel ·
     * Team".
     */
    private val shared = "Shared.sentinel.team"

    /**
     * The vertical position of the node showing text, used to assert the order of rows.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun `folders show in role order with unread counts, the shared section and the account header`() {
        // The unread inbox message makes the count label appear, and the shared message puts the
        // shared folder on the server.
        server.append(server.alice, "INBOX", server.message("Unread ${server.token()}"))
        server.append(server.alice, shared, server.message("Team ${server.token()}"))
        val vm = freshViewModel { _, _ -> server.signIn(server.ALICE, server.ALICE_PASS) }
        var opened: String? = null
        var composed = 0
        var settings = 0
        rule.setContent { FolderListScreen(vm, { opened = it }, { composed++ }, { settings++ }) }
        try {
            rule.awaitText("Inbox")
            // Special folders are shown in role order, Inbox, Sent, Drafts then Trash, whatever
            // order the server lists them in.
            assertTrue(top("Inbox") < top("Sent") && top("Sent") < top("Drafts") && top("Drafts") < top("Trash"))
            val unread = vm.folders.single { it.name == "INBOX" }.unreadCount
            // The label text is built from the count that the view model holds for INBOX, so the
            // two must agree.
            assertTrue(unread > 0 && rule.shows("$unread unread"))
            // The account header shows the server host.
            rule.onNodeWithText(server.host).assertExists()
            rule.onNode(hasScrollAction()).performScrollToNode(hasText("Sentinel · Team"))
            assertTrue(top("SHARED FOLDERS") < top("Sentinel · Team"))

            rule.onNodeWithText("Inbox").performClick()
            rule.onNodeWithContentDescription("New message").performClick()
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.waitForIdle()
            // Each tap calls its own callback exactly once, and opening a folder passes its server
            // name, not its display name.
            assertEquals(listOf("INBOX", 1, 1), listOf(opened, composed, settings))
        } finally {
            vm.close()
            // Removes the shared folder so later runs start without it.
            runBlocking { MailService(server.alice.config).deleteFolder(server.ALICE, server.ALICE_PASS, shared) }
        }
    }

    @Test
    fun `with the server down the saved folders show offline, and with nothing saved an error offers Try again`() {
        Relay(server.imapPort).use { relay ->
            val vm = freshViewModel { secure, _ ->
                runBlocking { AccountRepository(secure).signIn(server.host, relay.port, server.smtpPort, server.ALICE, server.ALICE_PASS) }
                // The relay is cut before the screen first loads, so there is no saved folder tree
                // and the first load ends in the error state.
                relay.up(false)
            }
            rule.setContent { FolderListScreen(vm, {}, {}, {}) }
            try {
                rule.awaitText("Folders couldn't load")
                // Restoring the relay lets Try again load live folders, so no offline banner
                // shows.
                relay.up(true)
                rule.onNodeWithText("Try again").performClick()
                rule.awaitText("Inbox")
                assertFalse(rule.shows("You're offline", substring = true))

                // Pull to refresh with the server gone: the saved tree stays, flagged with its time.
                relay.up(false)
                rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
                // After a successful load the tree is saved, so a failed refresh keeps it on
                // screen and the banner gives the time of the saved copy.
                rule.awaitText("You're offline — showing the saved copy from today at", substring = true)
                rule.onNodeWithText("Inbox").assertExists()
            } finally {
                vm.close()
            }
        }
    }

    @Test
    fun `folders are created, renamed and deleted through their dialogs, and special folders are refused`() {
        val vm = freshViewModel { _, _ -> server.signIn(server.ALICE, server.ALICE_PASS) }
        rule.setContent { FolderListScreen(vm, {}, {}, {}) }
        val name = "Screens" + server.token()
        val renamed = "$name-done"
        // Scrolls the list until the folder's display name is in view and returns that name for
        // matching.
        fun row(folder: String) = MailRules.displayName(folder).also {
            rule.onNode(hasScrollAction()).performScrollToNode(hasText(it))
        }
        try {
            rule.awaitText("Inbox")
            rule.onNodeWithContentDescription("New folder").performClick()
            // A name containing "*" is refused with the invalid-character message, and the dialog
            // stays open for another try.
            rule.onNodeWithText("Folder name").performTextReplacement("a*b")
            rule.onNodeWithText("Create").performClick()
            rule.awaitText("That name contains a character folder names can't use.")
            rule.onNodeWithText("Folder name").performTextReplacement(name)
            rule.onNodeWithText("Create").performClick()
            rule.awaitText("Folder created")
            rule.awaitText(row(name))

            // Opens the row's options menu by running the click action on its described button.
            rule.onNodeWithContentDescription("Folder options for ${row(name)}").performSemanticsAction(SemanticsActions.OnClick)
            rule.onNodeWithText("Rename").performClick()
            // The rename field starts out holding the current name.
            rule.onNode(hasText("New name") and hasText(name)).assertExists()
            rule.onNodeWithText("New name").performTextReplacement(renamed)
            rule.onNodeWithText("Rename").performClick()
            rule.awaitText("Folder renamed")
            rule.awaitText(MailRules.displayName(renamed))
            // The view model's list holds the new server name and no longer the old one.
            assertTrue(vm.folders.any { it.name == renamed } && vm.folders.none { it.name == name })

            rule.onNodeWithContentDescription("Folder options for ${row(renamed)}").performSemanticsAction(SemanticsActions.OnClick)
            // The first Delete is the menu item and the second is the confirmation button, which
            // names the folder in quotes.
            rule.onNodeWithText("Delete").performClick()
            rule.onNodeWithText("Delete “${MailRules.displayName(renamed)}”?").assertExists()
            rule.onNodeWithText("Delete").performClick()
            rule.awaitText("Folder deleted")
            rule.await("folder gone") { vm.folders.none { it.name == renamed } }

            rule.onNodeWithContentDescription("Folder options for ${row("INBOX")}").performSemanticsAction(SemanticsActions.OnClick)
            rule.onNodeWithText("Delete").performClick()
            // Deleting INBOX goes through the same menu and confirmation but is refused with a
            // message, and the folder remains.
            rule.onNodeWithText("Delete").performClick()
            rule.awaitText("That folder has a job", substring = true)
            rule.onNodeWithText("Cancel").performClick()
            assertTrue(vm.folders.any { it.name == "INBOX" })
        } finally {
            vm.close()
            // A failed run leaves its folder behind: remove it.
            val mail = MailService(server.alice.config)
            // Any folder left under either the created or the renamed name is deleted, so a failed
            // run does not leave folders behind.
            runBlocking { mail.listFolders(server.ALICE, server.ALICE_PASS) }.filter { it.name == name || it.name == renamed }
                .forEach { runBlocking { mail.deleteFolder(server.ALICE, server.ALICE_PASS, it.name) } }
        }
    }

    @Test
    fun `no folders at all shows the empty state`() {
        // A view model with no setup, whose folder load ends in the empty state rather than an
        // error.
        val vm = freshViewModel()
        rule.setContent { FolderListScreen(vm, {}, {}, {}) }
        try {
            rule.awaitText("No folders yet")
            rule.onNodeWithText("The server answered but listed no folders.", substring = true).assertExists()
        } finally {
            vm.close()
        }
    }

    /** A loopback relay to the test server's IMAPS port, which can be cut to stand for the server going down. */
    private class Relay(target: Int) : AutoCloseable {
        /**
         * Listens on an ephemeral loopback port with a backlog of 50, so the account can be
         * pointed at it.
         */
        private val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        /**
         * Every socket of every relayed connection, both client and upstream, so that cutting the
         * relay closes them all. The list is copy-on-write because the accept thread adds to it
         * while the test thread clears it.
         */
        private val open = CopyOnWriteArrayList<Socket>()
        /**
         * Volatile, because the accept thread reads it while up is called from the test thread.
         */
        @Volatile private var up = true
        val port = listener.localPort

        init {
            thread(isDaemon = true) {
                while (true) {
                    // Accept fails once the listener is closed, which ends the loop and its
                    // thread.
                    val client = runCatching { listener.accept() }.getOrNull() ?: break
                    // While the relay is cut, new connections are closed at once, so the client
                    // sees the server as down.
                    if (!up) { client.close(); continue }
                    val upstream = Socket(InetAddress.getLoopbackAddress(), target)
                    open += listOf(client, upstream)
                    // One daemon thread per direction copies bytes until its input ends or fails;
                    // it then closes both sockets, which also ends the other direction.
                    for ((from, to) in listOf(client to upstream, upstream to client)) {
                        thread(isDaemon = true) {
                            runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
                            from.close(); to.close()
                        }
                    }
                }
            }
        }

        fun up(on: Boolean) {
            up = on
            // Cutting the relay closes every open connection and empties the list, since the
            // lambda returns true for each socket; turning it back on affects only new
            // connections.
            if (!on) open.removeAll { it.close(); true }
        }

        override fun close() {
            // Cuts existing connections before closing the listener, so that no thread is left
            // pumping.
            up(false)
            listener.close()
        }
    }
}
