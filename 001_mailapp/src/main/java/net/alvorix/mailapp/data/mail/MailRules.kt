package net.alvorix.mailapp.data.mail

object MailRules {
    // The personal and the shared sending identity.
    const val PERSONAL_ADDRESS = "me@mail.example"
    const val SHARED_ADDRESS = "team@mail.example"

    // Root of the shared namespace; shared mailboxes live under it,
    // e.g. `Shared.sentinel.Inbox`.
    const val SHARED_PREFIX = "Shared.sentinel"

    // Well-known folder names.
    const val ARCHIVE_FOLDER = "Archive"
    const val TRASH_FOLDER = "Trash"
    const val SENT_FOLDER = "Sent"
    const val DRAFTS_FOLDER = "Drafts"
    const val JUNK_FOLDER = "Junk"

    // Destination folder for snoozed messages.
    const val SNOOZED_FOLDER = "Snoozed"

    /**
     * The trailing dot is required, so "Shared.sentinelX" is not treated as shared.
     */
    fun isSharedFolder(folderName: String): Boolean =
        folderName.equals(SHARED_PREFIX, ignoreCase = true) ||
            folderName.startsWith("$SHARED_PREFIX.", ignoreCase = true)

    // Which identity to send as when mail originates from this folder:
    // shared folders send as the shared address, everything else as the
    // account address.
    fun identityForFolder(
        folderName: String,
        accountAddress: String = PERSONAL_ADDRESS,
    ): String = when {
        // An account already using the shared address falls to the else branch, so the caller's
        // spelling is returned.
        isSharedFolder(folderName) && !accountAddress.equals(SHARED_ADDRESS, ignoreCase = true) ->
            SHARED_ADDRESS
        else -> accountAddress
    }

    // Target folders for the move actions.
    fun archiveTarget(): String = ARCHIVE_FOLDER

    fun trashTarget(): String = TRASH_FOLDER

    fun sentTarget(): String = SENT_FOLDER

    fun draftsTarget(): String = DRAFTS_FOLDER

    fun snoozedTarget(): String = SNOOZED_FOLDER

    /**
     * Validates a folder name for the create/rename sheets. Names in the
     * shared namespace are refused outright.
     */
    fun validateFolderName(name: String): NameProblem? {
        val t = name.trim()
        return when {
            t.isEmpty() -> NameProblem.BLANK
            t.length > 64 -> NameProblem.TOO_LONG
            // Besides the real shared root, any name whose first segment is "Shared" is refused,
            // e.g. "Shared/Notes" or plain "Shared".
            isSharedFolder(t) || t.split(delimiterOf(t)).firstOrNull()
                ?.equals("Shared", ignoreCase = true) == true -> NameProblem.SHARED_NAMESPACE
            // Control characters, quotes and the IMAP LIST wildcards '%' and '*' are rejected.
            t.any { it.code < 0x20 || it == '"' || it == '%' || it == '*' } -> NameProblem.BAD_CHARS
            // Catches doubled or edge separators such as "a..b" or "a/". Leading and trailing
            // spaces were already trimmed away.
            t.split(delimiterOf(t)).any { it.isEmpty() } -> NameProblem.EMPTY_SEGMENT
            else -> null
        }
    }

    /**
     * Folder-management verdict for one row: special-use folders are
     * blocked, shared folders are left to the server, everything else
     * is allowed.
     */
    enum class ManageRail { ALLOWED, BLOCKED_SPECIAL, SERVER_DECIDES }

    fun manageRail(folderName: String, attributes: Set<String> = emptySet()): ManageRail = when {
        // Role is checked before the shared test, so a shared Trash is BLOCKED_SPECIAL, not
        // SERVER_DECIDES.
        roleOf(folderName, attributes) != Role.OTHER -> ManageRail.BLOCKED_SPECIAL
        isSharedFolder(folderName) -> ManageRail.SERVER_DECIDES
        else -> ManageRail.ALLOWED
    }

    enum class NameProblem { BLANK, TOO_LONG, EMPTY_SEGMENT, SHARED_NAMESPACE, BAD_CHARS }

    // The separator this specific folder name uses: '/' if it contains
    // one, otherwise '.'.
    fun delimiterOf(folderName: String): Char = if (folderName.contains('/')) '/' else '.'

    fun segmentsOf(folderName: String): List<String> =
        folderName.split(delimiterOf(folderName)).filter { it.isNotEmpty() }

    // Drops a leading `INBOX` segment from personal folder names; shared
    // names are returned unchanged.
    fun stripPersonalPrefix(folderName: String): String {
        if (isSharedFolder(folderName)) return folderName
        val segments = segmentsOf(folderName)
        // A lone "INBOX" is kept. Only a prefix with something after it is dropped.
        if (segments.size > 1 && segments[0].equals("INBOX", ignoreCase = true)) {
            // Empty segments were filtered out, so "INBOX..Sent" becomes "Sent".
            return segments.drop(1).joinToString(delimiterOf(folderName).toString())
        }
        return folderName
    }

    // Key for matching duplicate mailboxes: personal names lose an INBOX
    // prefix (`INBOX.Sent` matches `Sent`), shared names compare whole.
    fun canonicalKey(folderName: String): String = if (isSharedFolder(folderName)) {
        "shared|${folderName.lowercase()}"
    } else {
        "personal|${stripPersonalPrefix(folderName).lowercase()}"
    }

    // Collapses duplicate mailboxes (see canonicalKey) into one row,
    // preferring an entry with attributes, then the unprefixed name, then
    // the shortest name. Attributes are unioned across the group; groups
    // where every entry is `\Noselect` and that have no role are dropped.
    fun dedupeFolders(entries: List<ListedFolder>): List<ListedFolder> =
        entries.groupBy { canonicalKey(it.name) }.mapNotNull { (_, group) ->
            val attrs = group.flatMap { it.attributes }.toSet()
            // Noselect containers are kept if the merged attributes or the name still give them a
            // role.
            if (group.all { it.attributes.any { a -> a.equals("\\Noselect", true) } } &&
                roleOf(group.first().name, attrs) == Role.OTHER
            ) {
                return@mapNotNull null
            }
            // Having attributes outranks being unprefixed. So `INBOX.Sent` tagged `\Sent` beats a
            // bare `Sent` without attributes. The lowercase name makes ties deterministic.
            val canonical = group.minWithOrNull(
                compareBy<ListedFolder> { if (it.attributes.isEmpty()) 1 else 0 }
                    .thenBy { if (stripPersonalPrefix(it.name) == it.name) 0 else 1 }
                    .thenBy { it.name.length }
                    .thenBy { it.name.lowercase() },
            ) ?: return@mapNotNull null
            // The chosen name is kept, but it carries the union of every duplicate's attributes.
            ListedFolder(canonical.name, attrs)
        }

    // Special-use attributes (RFC 6154) are checked first; matching on
    // the folder's leaf name is the fallback.
    fun roleOf(folderName: String): Role = roleOf(folderName, emptySet())

    fun roleOf(folderName: String, attributes: Set<String>): Role {
        val attrs = attributes.map { it.trim().lowercase() }.toSet()
        // When several special-use flags are present, the first match in this order wins.
        if ("\\sent" in attrs) return Role.SENT
        if ("\\drafts" in attrs) return Role.DRAFTS
        if ("\\trash" in attrs) return Role.TRASH
        if ("\\junk" in attrs) return Role.JUNK
        if ("\\archive" in attrs) return Role.ARCHIVE
        val comparable = if (isSharedFolder(folderName)) folderName else stripPersonalPrefix(folderName)
        // With a '/' anywhere the leaf is everything after the last '/', so dots inside it survive
        // ("Work/Sent.Old" gives "Sent.Old", not a role). Otherwise it is the last dot segment
        // ("Archive.2026" gives "2026").
        val leaf = comparable.substringAfterLast('/', comparable.substringAfterLast('.', comparable))
        return when {
            // A leaf named INBOX at any depth counts as the inbox, e.g. "Work.INBOX".
            leaf.equals("INBOX", ignoreCase = true) -> Role.INBOX
            leaf.equals("Sent", ignoreCase = true) ||
                leaf.equals("Sent Items", ignoreCase = true) ||
                leaf.equals("Sent Mail", ignoreCase = true) -> Role.SENT
            leaf.equals("Drafts", ignoreCase = true) -> Role.DRAFTS
            leaf.equals("Archive", ignoreCase = true) -> Role.ARCHIVE
            leaf.equals("Trash", ignoreCase = true) ||
                leaf.equals("Deleted Items", ignoreCase = true) -> Role.TRASH
            leaf.equals("Junk", ignoreCase = true) ||
                leaf.equals("Spam", ignoreCase = true) ||
                leaf.equals("Junk E-mail", ignoreCase = true) -> Role.JUNK
            else -> Role.OTHER
        }
    }

    // Display order of the well-known roles.
    fun sortKey(folderName: String): Int = sortKey(roleOf(folderName))

    /**
     * The when is exhaustive, so a new Role needs an entry here and in displayName.
     */
    fun sortKey(role: Role): Int = when (role) {
        Role.INBOX -> 0
        Role.SENT -> 1
        Role.DRAFTS -> 2
        Role.ARCHIVE -> 3
        Role.JUNK -> 4
        Role.TRASH -> 5
        Role.OTHER -> 6
    }

    // Every folder with a well-known role is a system folder.
    fun isSystemFolder(folderName: String): Boolean = roleOf(folderName) != Role.OTHER

    // In Trash, "delete" means gone for good rather than a move into Trash.
    fun deleteIsPermanent(folderName: String): Boolean = roleOf(folderName) == Role.TRASH

    fun isDraftsFolder(folderName: String): Boolean = roleOf(folderName) == Role.DRAFTS

    // Human-facing label: well-known roles keep their canonical names,
    // other personal folders join their humanized segments with " / "
    // (`Archive.2026` → `Archive / 2026`), and shared folders read as
    // owner · purpose (`Shared.sentinel.shopping-list` →
    // `Sentinel · Shopping List`).
    fun displayName(folderName: String, attributes: Set<String> = emptySet()): String {
        val role = when (roleOf(folderName, attributes)) {
            Role.INBOX -> "Inbox"
            Role.SENT -> "Sent"
            Role.DRAFTS -> "Drafts"
            Role.ARCHIVE -> "Archive"
            Role.JUNK -> "Junk"
            Role.TRASH -> "Trash"
            Role.OTHER -> null
        }
        if (isSharedFolder(folderName)) {
            val segs = segmentsOf(folderName)
            val rootName = segs.getOrNull(1)?.let { humanizeSegment(it) } ?: "Shared"
            // The root itself, "Shared.sentinel", reads "Sentinel · Shared root".
            if (segs.size <= 2) return "$rootName · Shared root"
            // A shared folder with a role shows the role name, e.g. "Shared.sentinel.Trash"
            // becomes "Sentinel · Trash".
            val middle = role ?: segs.drop(2).joinToString(" / ") { humanizeSegment(it) }
            return "$rootName · $middle"
        }
        if (role != null) return role
        return segmentsOf(stripPersonalPrefix(folderName)).joinToString(" / ") { humanizeSegment(it) }
    }

    // "shopping-list" → "Shopping List", "møbler_2026" → "Møbler 2026",
    // camelCase is split into words; short all-caps words (up to three
    // letters) pass through untouched.
    fun humanizeSegment(segment: String): String {
        if (segment.isBlank()) return segment
        val parts = mutableListOf<String>()
        val word = StringBuilder()
        fun flush() { if (word.isNotEmpty()) { parts += word.toString(); word.clear() } }
        for (ch in segment) {
            when {
                ch == '-' || ch == '_' || ch == ' ' -> flush()
                // Splits only at a lowercase-or-digit to uppercase step. "HTMLPage" stays one
                // word, while "my2026Backup" becomes "my2026" and "Backup".
                ch.isUpperCase() && word.isNotEmpty() && (word.last().isLowerCase() || word.last().isDigit()) -> {
                    flush()
                    word.append(ch)
                }
                else -> word.append(ch)
            }
        }
        flush()
        // Runs of separators never yield empty words, so a segment of only separators such as "--"
        // becomes "".
        return parts.joinToString(" ") { titleWord(it) }
    }

    // Title-cases one word: longer all-caps words are lowercased first,
    // words starting lowercase get a capital, the rest stay as typed.
    private fun titleWord(word: String): String {
        if (word.isEmpty()) return word
        val hasLetter = word.any { it.isLetter() }
        val allCaps = hasLetter && word.all { !it.isLetter() || it.isUpperCase() }
        return when {
            // Short acronyms like "VIP" stay as typed, and "URGENT" becomes "Urgent".
            allCaps && word.length <= 3 -> word
            allCaps -> word.lowercase().replaceFirstChar { it.uppercase() }
            // Words starting with a digit or uppercase letter are left unchanged.
            word.first().isLowerCase() -> word.replaceFirstChar { it.uppercase() }
            else -> word
        }
    }

    enum class Role { INBOX, SENT, DRAFTS, ARCHIVE, TRASH, JUNK, OTHER }
}
