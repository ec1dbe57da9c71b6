/*
 * Runs each mail job of the program's MailService against the local test server, signed in as the
 * two accounts that LocalMailServer reads from run/env.sh. Tests build their mail by APPENDing
 * MIME messages straight over IMAP or by sending from the other account. They then check what the
 * service lists, reads, searches or changes on the server. The mailboxes keep mail from earlier
 * runs, so every subject, body, file and folder name carries a random token, and searches and
 * assertions look only at mail holding it. After each test both services' caches are cleared.
 */
package net.alvorix.mailapp.mailserver

import jakarta.activation.DataHandler
import jakarta.mail.AuthenticationFailedException
import jakarta.mail.Flags
import jakarta.mail.MessagingException
import jakarta.mail.Part
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import net.alvorix.mailapp.data.AccountRepository
import net.alvorix.mailapp.data.DesktopSecureStore
import net.alvorix.mailapp.data.DesktopSettingsStore
import net.alvorix.mailapp.data.mail.ComposeAttachment
import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.IdleLogic
import net.alvorix.mailapp.data.mail.IdleWatcher
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.data.mail.MailRules.ManageRail
import net.alvorix.mailapp.data.mail.MailRules.Role
import net.alvorix.mailapp.data.mail.SearchFilter
import net.alvorix.mailapp.data.mail.SnoozeLogic
import net.alvorix.mailapp.mailserver.LocalMailServer.ALICE
import net.alvorix.mailapp.mailserver.LocalMailServer.ALICE_PASS
import net.alvorix.mailapp.mailserver.LocalMailServer.BOB
import net.alvorix.mailapp.mailserver.LocalMailServer.BOB_PASS
import net.alvorix.mailapp.mailserver.LocalMailServer.alice
import net.alvorix.mailapp.mailserver.LocalMailServer.append
import net.alvorix.mailapp.mailserver.LocalMailServer.awaitMail
import net.alvorix.mailapp.mailserver.LocalMailServer.bob
import net.alvorix.mailapp.mailserver.LocalMailServer.find
import net.alvorix.mailapp.mailserver.LocalMailServer.message
import net.alvorix.mailapp.mailserver.LocalMailServer.token
import net.alvorix.mailapp.notify.SnoozeProcessor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Every mail job through MailService as AccountRepository.serviceFor builds it, against stubs/mailserver. */
class MailJobsTest {
    /**
     * A service built for the first account as the program builds one; each call below still
     * passes the address and password explicitly.
     */
    private val mail = AccountRepository.serviceFor(alice)
    private val bobMail = AccountRepository.serviceFor(bob)
    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own
     * token and never sees another test's mail.
     */
    private val t = token()

    @AfterEach
    fun closeConnections() {
        // Runs after every test on both services, whichever account the test touched.
        mail.clearCache()
        bobMail.clearCache()
    }

    @Test
    fun `sign-in checks the password over pinned TLS and saves only a good account`() = runBlocking<Unit> {
        val accounts = AccountRepository(DesktopSecureStore())
        // Starts from no active account, so the assertNull below shows that the failed sign-in
        // stored nothing.
        accounts.signOut()
        assertThrows<AuthenticationFailedException> {
            // assertThrows takes a non-suspending lambda, so the suspending sign-in is wrapped in
            // its own runBlocking.
            runBlocking { accounts.signIn("localhost", alice.config.imapPort, alice.config.smtpPort, ALICE, "wrong") }
        }
        assertNull(accounts.activeAccount())
        val account = accounts.signIn("localhost", alice.config.imapPort, alice.config.smtpPort, ALICE, ALICE_PASS)
        assertEquals(account, accounts.activeAccount())
        assertTrue(mail.verifyCredentials(ALICE, ALICE_PASS) >= 6)
        // The server's CA is trusted, but without its pin the connection is refused.
        val productionPinsOnly = account.config.copy(spkiPins = setOf("diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI="))
        // The copy keeps the address, password, host and ports and changes only the pin set, so a
        // refusal can come only from pinning.
        val unpinned = AccountRepository.serviceFor(account.copy(config = productionPinsOnly))
        // The expected type is MessagingException, so the test holds however the TLS refusal is
        // wrapped, as long as it surfaces as a mail exception.
        assertThrows<MessagingException> { runBlocking { unpinned.verifyCredentials(ALICE, ALICE_PASS) } }
    }

    @Test
    fun `folders list in role order with unread counts, and custom ones are created, renamed and deleted`() = runBlocking<Unit> {
        // A fresh name per test, so the first create cannot meet a leftover folder.
        val box = "Projects-$t"
        mail.createFolder(ALICE, ALICE_PASS, box)
        // Creating an existing name must fail with IllegalStateException rather than pass quietly.
        assertThrows<IllegalStateException> { runBlocking { mail.createFolder(ALICE, ALICE_PASS, box) } }
        append(alice, box, message("one $t"))
        // One unread and one seen message give the unread count of 1 checked at the custom folder.
        append(alice, box, message("two $t"), Flags.Flag.SEEN)
        val folders = mail.listFolders(ALICE, ALICE_PASS)
        val roles = folders.map { MailRules.roleOf(it.name, it.attributes) }
        // Only the first six entries are checked: the special folders lead the list in this order,
        // and custom folders come after them.
        assertEquals(listOf(Role.INBOX, Role.SENT, Role.DRAFTS, Role.ARCHIVE, Role.JUNK, Role.TRASH), roles.take(6))
        // The special folders (known by SPECIAL-USE) are refused for management, the custom one is not.
        folders.take(6).forEach { assertEquals(ManageRail.BLOCKED_SPECIAL, MailRules.manageRail(it.name, it.attributes)) }
        val custom = folders.single { it.name == box }
        assertEquals(1, custom.unreadCount)
        assertEquals(ManageRail.ALLOWED, MailRules.manageRail(custom.name, custom.attributes))

        mail.renameFolder(ALICE, ALICE_PASS, box, "$box-done")
        // Both appended messages ("one" and "two") must move with the rename.
        assertEquals(2, mail.find(alice, "$box-done", t).size)
        mail.deleteFolder(ALICE, ALICE_PASS, "$box-done")
        // startsWith(box) catches both the old name and the "-done" one.
        assertTrue(mail.listFolders(ALICE, ALICE_PASS).none { it.name.startsWith(box) })
    }

    @Test
    fun `the message list shows the newest page, then a refresh adds mail that arrived`() = runBlocking<Unit> {
        append(alice, "INBOX", message("first $t"))
        // The first listing is forced; the one after the send is not, so a plain listing must
        // still pick up mail that arrived since.
        val page = mail.listMessages(ALICE, ALICE_PASS, "INBOX", forceRefresh = true)
        assertEquals("first $t", page.first().subject)
        // The newest row's uid must equal the second value of inboxState, the value the shell test
        // names maxUid.
        assertEquals(page.first().uid, mail.inboxState(ALICE, ALICE_PASS).second)

        // SMTP delivery is asynchronous, so awaitMail polls the search until the message appears.
        bobMail.send("INBOX", BOB, ComposeModel(to = ALICE, subject = "second $t", body = "New mail."), BOB_PASS)
        mail.awaitMail(alice, "INBOX", "second $t")
        val refreshed = mail.listMessages(ALICE, ALICE_PASS, "INBOX", forceRefresh = false)
        // Newest first: the delivered message leads, and the appended one follows it.
        assertEquals(listOf("second $t", "first $t"), refreshed.take(2).map { it.subject })
        assertEquals(BOB, refreshed.first().from)
        assertTrue(refreshed.first().unread)
    }

    @Test
    fun `reading a message marks it seen and gives its attachment and inline image`() = runBlocking<Unit> {
        val pdf = "%PDF-1.4 test $t".toByteArray()
        // Arbitrary bytes, compared exactly with what inlineImages returns.
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 13, 10, 26, 10, 1, 2, 3)
        // The tree built here is mixed[related[alternative[text, html], inline image], pdf]. The
        // html points at the image by its Content-ID without the angle brackets.
        val html = MimeMultipart("alternative").apply {
            addBodyPart(MimeBodyPart().apply { setText("Hello $t, see the logo.") })
            addBodyPart(MimeBodyPart().apply { setContent("<p>Hello</p><img src=\"cid:logo-$t@test\">", "text/html") })
        }
        val related = MimeMultipart("related").apply {
            addBodyPart(MimeBodyPart().apply { setContent(html) })
            addBodyPart(
                MimeBodyPart().apply {
                    dataHandler = DataHandler(ByteArrayDataSource(png, "image/png"))
                    setHeader("Content-ID", "<logo-$t@test>")
                    disposition = Part.INLINE
                },
            )
        }
        val mixed = MimeMultipart().apply {
            addBodyPart(MimeBodyPart().apply { setContent(related) })
            addBodyPart(
                MimeBodyPart().apply {
                    dataHandler = DataHandler(ByteArrayDataSource(pdf, "application/pdf"))
                    fileName = "report.pdf"
                },
            )
        }
        // setContent replaces the plain text body that message() set, and keeps its headers and
        // token subject.
        append(alice, "INBOX", message("Report $t").apply { setContent(mixed) })
        val summary = mail.find(alice, "INBOX", t).single()
        // The message starts unread; the last line checks that reading cleared this.
        assertTrue(summary.unread && summary.hasAttachments)

        val read = mail.getMessage(ALICE, ALICE_PASS, "INBOX", summary.uid)
        assertEquals("Hello $t, see the logo.", read.bodyText)
        assertTrue(read.htmlBody!!.contains("cid:logo-$t@test"))
        val attachment = read.attachments.single()
        assertEquals("report.pdf" to "application/pdf", attachment.fileName to attachment.mimeType)
        // The partIndex from getMessage addresses the part for the download, and the bytes must
        // come back unchanged.
        assertArrayEquals(pdf, mail.downloadAttachment(ALICE, ALICE_PASS, "INBOX", summary.uid, attachment.partIndex))
        val images = mail.inlineImages(ALICE, ALICE_PASS, "INBOX", summary.uid)
        // inlineImages keys images by Content-ID without the angle brackets.
        assertArrayEquals(png, images.getValue("logo-$t@test").bytes)
        assertFalse(mail.find(alice, "INBOX", t).single().unread)
    }

    @Test
    fun `search finds subject, sender and body matches in one folder and in all, narrowed by filters`() = runBlocking<Unit> {
        append(alice, "INBOX", message("Invoice $t"))
        // This subject lacks the token, so only a body match can find it; it is stored seen.
        append(alice, "INBOX", message("Other", body = "About $t, later."), Flags.Flag.SEEN)
        // The only message that is both flagged and has an attachment, so either filter alone
        // picks out just this one.
        append(
            alice, "Archive",
            message("Old invoice $t").apply {
                setContent(
                    MimeMultipart().apply {
                        addBodyPart(MimeBodyPart().apply { setText("Attached.") })
                        addBodyPart(MimeBodyPart().apply { setContent("a,b", "text/csv"); fileName = "invoice.csv" })
                    },
                )
            },
            Flags.Flag.SEEN, Flags.Flag.FLAGGED,
        )
        // With ALL, both INBOX messages match: one by subject and one by body.
        assertEquals(2, mail.find(alice, "INBOX", t).size)
        assertEquals(
            listOf("Invoice $t"),
            mail.search(ALICE, ALICE_PASS, "INBOX", t, filter = SearchFilter.UNREAD).map { it.subject },
        )

        val folders = mail.listFolders(ALICE, ALICE_PASS).map { it.name }
        // One search across every listed folder finds the three messages in INBOX and Archive.
        val all = mail.searchAll(ALICE, ALICE_PASS, t, folders, SearchFilter.ALL)
        assertEquals(3, all.results.size)
        // searchedFolders must be exactly the list passed in, in the same order.
        assertEquals(folders, all.searchedFolders)
        assertTrue(all.failedFolders.isEmpty())
        for (filter in listOf(SearchFilter.STARRED, SearchFilter.ATTACHMENTS)) {
            val only = mail.searchAll(ALICE, ALICE_PASS, t, folders, filter).results.single()
            assertEquals("Old invoice $t" to "Archive", only.subject to only.folderName)
        }
    }

    @Test
    fun `sending delivers to the recipient and files a read copy in Sent`() = runBlocking<Unit> {
        val note = ComposeAttachment("menu.txt", "text/plain", "Soup, bread.".toByteArray())
        val model = ComposeModel(to = BOB, subject = "Lunch $t", body = "Noon?", attachments = listOf(note))
        // The send the ViewModel is pointed at: identity by folder, then the copy in Sent.
        mail.send("INBOX", ALICE, model, ALICE_PASS)
        // single() also proves the message was delivered exactly once.
        val received = bobMail.awaitMail(bob, "INBOX", t).single()
        assertEquals(ALICE to "Lunch $t", received.from to received.subject)
        assertTrue(received.hasAttachments)
        val copy = mail.find(alice, "Sent", t).single()
        // The copy filed in Sent is stored as already seen.
        assertFalse(copy.unread)
    }

    @Test
    fun `a draft is saved, reopened, replaced and deleted`() = runBlocking<Unit> {
        val sketch = ComposeAttachment("plan.pdf", "application/pdf", "%PDF plan".toByteArray())
        val model = ComposeModel(to = BOB, subject = "Plan $t", body = "First thoughts.", attachments = listOf(sketch))
        val first = mail.saveDraft(ALICE, ALICE_PASS, model)
        val opened = mail.openDraft(ALICE, ALICE_PASS, first)
        // Equality with the saved model plus draftUid shows that every field, the attachment
        // included, survives the round trip.
        assertEquals(model.copy(draftUid = first), opened)

        // Saving a reopened draft, which carries its draftUid, replaces it. The new save gets a
        // new uid, and only that one stays in Drafts.
        val second = mail.saveDraft(ALICE, ALICE_PASS, opened.copy(body = "Second thoughts."))
        assertNotEquals(first, second)
        assertEquals("Second thoughts.", mail.openDraft(ALICE, ALICE_PASS, second).body)
        assertEquals(listOf(second), mail.find(alice, "Drafts", t).map { it.uid })
        mail.deleteDraft(ALICE, ALICE_PASS, second)
        assertTrue(mail.find(alice, "Drafts", t).isEmpty())
    }

    @Test
    fun `a message moves to a folder, to Archive, to Trash, then out of Trash for good`() = runBlocking<Unit> {
        append(alice, "INBOX", message("Movable $t"))
        // Uids change with each move, so the uid is looked up again in each folder.
        suspend fun uidIn(folder: String) = mail.find(alice, folder, t).single().uid
        val box = "Moved-$t"
        // The target folder was never created; the next line still finds the message in it, and
        // the test deletes the folder at the end.
        mail.moveTo(ALICE, ALICE_PASS, "INBOX", uidIn("INBOX"), box)
        assertTrue(mail.find(alice, "INBOX", t).isEmpty())
        mail.archive(ALICE, ALICE_PASS, box, uidIn(box))
        // A delete from Archive goes to Trash, as the next lookup there shows. The delete from
        // Trash then removes the message from every folder.
        mail.delete(ALICE, ALICE_PASS, "Archive", uidIn("Archive"))
        mail.delete(ALICE, ALICE_PASS, "Trash", uidIn("Trash"))
        val folders = mail.listFolders(ALICE, ALICE_PASS).map { it.name }
        assertTrue(mail.searchAll(ALICE, ALICE_PASS, t, folders, SearchFilter.ALL).results.isEmpty())
        mail.deleteFolder(ALICE, ALICE_PASS, box)
    }

    @Test
    fun `star and read flags are stored on the server`() = runBlocking<Unit> {
        append(alice, "INBOX", message("Flags $t"))
        val uid = mail.find(alice, "INBOX", t).single().uid
        mail.setStarred(ALICE, ALICE_PASS, "INBOX", uid, true)
        mail.setSeen(ALICE, ALICE_PASS, "INBOX", uid, true)
        val row = mail.listMessages(ALICE, ALICE_PASS, "INBOX", forceRefresh = true).single { it.uid == uid }
        assertTrue(row.starred && !row.unread)
        mail.setStarred(ALICE, ALICE_PASS, "INBOX", uid, false)
        mail.setSeen(ALICE, ALICE_PASS, "INBOX", uid, false)
        // This listing is not forced, yet it must show both cleared flags.
        val again = mail.listMessages(ALICE, ALICE_PASS, "INBOX", forceRefresh = false).single { it.uid == uid }
        assertTrue(!again.starred && again.unread)
    }

    @Test
    fun `snoozed mail waits in Snoozed and SnoozeProcessor brings it back when due`() = runBlocking<Unit> {
        val secure = DesktopSecureStore()
        val settings = DesktopSettingsStore()
        // Signs in through a repository over the secure store, so SnoozeProcessor, which gets only
        // the stores, can find the account.
        val account = AccountRepository(secure).signIn("localhost", alice.config.imapPort, alice.config.smtpPort, ALICE, ALICE_PASS)
        val service = AccountRepository.serviceFor(account)
        append(alice, "INBOX", message("Later $t"))
        val summary = service.listMessages(ALICE, ALICE_PASS, "INBOX", forceRefresh = true).first { it.subject == "Later $t" }
        // The ViewModel's snooze: the Message-ID, a move to Snoozed, then the record.
        val messageId = summary.messageId ?: service.messageIdForUid(ALICE, ALICE_PASS, "INBOX", summary.uid)!!
        service.moveTo(ALICE, ALICE_PASS, "INBOX", summary.uid, MailRules.snoozedTarget())
        // Due one minute from now, so processDue moves nothing and returns 0.
        val record = SnoozeLogic.Record(messageId, "INBOX", System.currentTimeMillis() + 60_000, summary.subject)
        settings.snoozeRecordsEncoded = SnoozeLogic.encode(listOf(record))
        assertEquals(0, SnoozeProcessor.processDue(secure, settings))
        assertEquals(1, mail.find(alice, "Snoozed", t).size)

        // The same record made due now gets moved back to INBOX, counted as 1, and dropped from
        // the stored records.
        settings.snoozeRecordsEncoded = SnoozeLogic.encode(listOf(record.copy(returnAtMs = System.currentTimeMillis())))
        assertEquals(1, SnoozeProcessor.processDue(secure, settings))
        assertEquals(1, mail.find(alice, "INBOX", t).size)
        assertTrue(mail.find(alice, "Snoozed", t).isEmpty())
        assertTrue(SnoozeLogic.decode(settings.snoozeRecordsEncoded).isEmpty())
    }

    @Test
    fun `IDLE wakes up when new mail arrives and the new summaries are fetched`() = runBlocking<Unit> {
        val watcher = IdleWatcher(alice.config)
        watcher.connect(ALICE, ALICE_PASS)
        try {
            // The baseline is taken before the send, so the new message lies above it.
            val (validity, baseline) = watcher.inboxState()
            // idleOnce blocks until the server reports a change. Any exception is swallowed so the
            // thread always ends, and the test judges only whether it returned.
            val idle = thread { runCatching { watcher.idleOnce() } }
            bobMail.send("INBOX", BOB, ComposeModel(to = ALICE, subject = "Push $t", body = "Ping."), BOB_PASS)
            idle.join(30_000)
            assertFalse(idle.isAlive, "IDLE did not return when the mail arrived")
            val (nowValidity, maxUid) = watcher.inboxState()
            // The cast throws if decide gives any other decision, which fails the test.
            val decision = IdleLogic.decide(validity, baseline, nowValidity, maxUid) as IdleLogic.Decision.NewMail
            // Fetches the summaries above the baseline, up to 25 of them.
            val fresh = watcher.fetchNewSummaries(decision.fromUidExclusive, decision.maxUid, 25)
            assertEquals("Push $t", fresh.first().subject)
        } finally {
            watcher.close()
        }
    }

    @Test
    fun `quota reports the storage used against the limit`() = runBlocking<Unit> {
        // A 20,000-character body is enough on its own to push usage past the lower bound of 20
        // checked below.
        append(alice, "INBOX", message("Bulk $t", body = "x".repeat(20_000)))
        val quota = mail.quota(ALICE, ALICE_PASS)!!
        // The server's limit is 100 × 1024 = 102400 KB.
        assertEquals(100L * 1024, quota.limitKb)
        assertTrue(quota.usedKb in 20 until quota.limitKb)
    }
}
