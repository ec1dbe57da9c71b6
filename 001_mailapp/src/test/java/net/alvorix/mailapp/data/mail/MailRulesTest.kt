/*
 * Tests the folder rules in MailRules: role detection, sort order, display names, identity choice,
 * name validation, management rails and duplicate removal. Roles feed both the sort key and
 * duplicate collapsing, so one folder set exercises several rules together.
 */
package net.alvorix.mailapp.data.mail

import net.alvorix.mailapp.data.mail.MailRules.ManageRail
import net.alvorix.mailapp.data.mail.MailRules.NameProblem
import net.alvorix.mailapp.data.mail.MailRules.Role
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class MailRulesTest {
    @Test
    fun `roles come from special-use flags first, then the leaf name, and sort in display order`() {
        // A special-use flag overrides the name, so "Outgoing" counts as SENT.
        assertEquals(Role.SENT, MailRules.roleOf("Outgoing", setOf("\\Sent")))
        // The leaf after the INBOX prefix is matched, and "Deleted Items" is accepted as a trash
        // name.
        assertEquals(Role.TRASH, MailRules.roleOf("INBOX.Deleted Items"))
        assertEquals(Role.JUNK, MailRules.roleOf("Spam"))
        // Under a non-INBOX parent, a segment named Sent or Trash gives no role.
        assertEquals(Role.OTHER, MailRules.roleOf("Work/Sent.Old"))
        assertEquals(Role.OTHER, MailRules.roleOf("Work/Old.Trash"))
        val sorted = listOf("Projects", "Trash", "INBOX", "Junk", "Archive", "Drafts", "Sent")
            .sortedBy { MailRules.sortKey(it) }
        // Special folders come first in a fixed order (Inbox, Sent, Drafts, Archive, Junk, Trash),
        // then ordinary folders.
        assertEquals(listOf("INBOX", "Sent", "Drafts", "Archive", "Junk", "Trash", "Projects"), sorted)
        // The INBOX prefix is dropped and the remaining levels are joined with " / ".
        assertEquals("Archive / 2026", MailRules.displayName("INBOX.Archive.2026"))
        // The shared namespace is shown with a middle dot, and a hyphenated leaf becomes
        // capitalized words.
        assertEquals("Sentinel · Shopping List", MailRules.displayName("Shared.sentinel.shopping-list"))
        // Folders under the shared namespace reply from the shared address; all others use the
        // account address.
        assertEquals(MailRules.SHARED_ADDRESS, MailRules.identityForFolder("Shared.sentinel.Inbox", "me@x.example"))
        assertEquals("me@x.example", MailRules.identityForFolder("INBOX", "me@x.example"))
    }

    @Test
    fun `folder names are validated and special folders are refused for management`() {
        assertEquals(NameProblem.BLANK, MailRules.validateFolderName("   "))
        // 65 characters is already too long, so the limit is 64 at most.
        assertEquals(NameProblem.TOO_LONG, MailRules.validateFolderName("x".repeat(65)))
        // Names inside the shared namespace are refused whichever separator is used.
        assertEquals(NameProblem.SHARED_NAMESPACE, MailRules.validateFolderName("Shared/Notes"))
        assertEquals(NameProblem.BAD_CHARS, MailRules.validateFolderName("a*b"))
        // Two separators in a row leave an empty level.
        assertEquals(NameProblem.EMPTY_SEGMENT, MailRules.validateFolderName("a..b"))
        // Surrounding spaces are trimmed before checking, and a slash between levels is allowed.
        assertNull(MailRules.validateFolderName(" Projects/2026 "))
        // A shared trash folder is blocked; other shared folders are left for the server to allow
        // or refuse.
        assertEquals(ManageRail.BLOCKED_SPECIAL, MailRules.manageRail("Shared.sentinel.Trash"))
        assertEquals(ManageRail.SERVER_DECIDES, MailRules.manageRail("Shared.sentinel.lists"))
        assertEquals(ManageRail.ALLOWED, MailRules.manageRail("Projects"))
    }

    @Test
    fun `duplicate mailboxes collapse to one row and role-less noselect containers are dropped`() {
        // "Sent" and "INBOX.Sent" collapse to the flagged entry, "Work" collapses into
        // "INBOX.Work", and the noselect "Shared" with no role is dropped.
        val out = MailRules.dedupeFolders(
            listOf(
                ListedFolder("Sent", emptySet()),
                ListedFolder("INBOX.Sent", setOf("\\Sent")),
                ListedFolder("Shared", setOf("\\Noselect")),
                ListedFolder("Work", emptySet()),
                ListedFolder("INBOX.Work", setOf("\\HasNoChildren")),
            ),
        )
        assertEquals(
            listOf(ListedFolder("INBOX.Sent", setOf("\\Sent")), ListedFolder("INBOX.Work", setOf("\\HasNoChildren"))),
            out,
        )
    }
}
