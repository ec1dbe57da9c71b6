package net.alvorix.mailapp.data.mail

import jakarta.activation.DataHandler
import jakarta.mail.Address
import jakarta.mail.FetchProfile
import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.Store
import jakarta.mail.UIDFolder
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.search.AndTerm
import jakarta.mail.search.BodyTerm
import jakarta.mail.search.FlagTerm
import jakarta.mail.search.FromStringTerm
import jakarta.mail.search.HeaderTerm
import jakarta.mail.search.OrTerm
import jakarta.mail.search.SearchTerm
import jakarta.mail.search.SubjectTerm
import jakarta.mail.util.ByteArrayDataSource
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.alvorix.mailapp.config.MailConfig
import org.eclipse.angus.mail.imap.IMAPFolder

/**
 * IMAP/SMTP client built on Jakarta Mail + Angus Mail.
 *
 * Every call opens its own connection authenticated as the signed-in user.
 */
class MailService(private val config: MailConfig) {

    // Read cache of the last listed folder, tied to the credentials it was read
    // with. Cleared on any change that alters what a folder holds.
    private var cachedFolder: String? = null
    private var cachedUser: String? = null
    private var cachedPassword: String? = null
    private var cachedSummaries: List<MailSummary> = emptyList()
    /**
     * Unlike invalidateCache, this also resets the INBOX validity and max-UID.
     */
    fun clearCache() {
        cachedFolder = null; cachedSummaries = emptyList()
        cachedUser = null; cachedPassword = null
        // This also forgets the INBOX state, so the next inboxState call goes to the network.
        lastInboxValidity = -1; lastInboxMaxUid = -1
    }

    // Last known INBOX validity/max-uid, so inboxState() can answer without the
    // network. -1 = unknown yet.
    private var lastInboxValidity: Long = -1
    private var lastInboxMaxUid: Long = -1

    /**
     * Open a fresh per-request IMAP store authenticated as [username]/[password]
     * and run [block], closing the store afterwards.
     */
    internal fun <T> withStore(username: String, password: String, block: (Store) -> T): T {
        // Connection/read timeouts so a silent or flaky server fails instead of hanging.
        val props = Properties().apply {
            // Values are milliseconds: 20 s to connect, 30 s per blocking read.
            put("mail.imap.connectiontimeout", "20000")
            put("mail.imap.timeout", "30000")
            // With TLS required, IMAP connects over implicit TLS using the configured socket
            // factory. Otherwise SSL is switched off.
            if (config.tlsRequired) {
                put("mail.imap.ssl.enable", "true")
                put("mail.imap.ssl.socketFactory", MailTls.socketFactory(config))
                // Also verify that the server's certificate matches the host name.
                put("mail.imap.ssl.checkserveridentity", "true")
            } else {
                put("mail.imap.ssl.enable", "false")
            }
        }
        // getInstance builds a new Session from these props on every call, so sessions never share
        // settings.
        val session = Session.getInstance(props)
        val store = session.getStore("imap")
        try {
            // Bad credentials throw here, before [block] runs.
            store.connect(config.host, config.imapPort, username, password)
            return block(store)
        } finally {
            // Close errors are swallowed so they cannot replace the block's result or its
            // exception.
            runCatching { store.close() }
        }
    }

    /**
     * Verify the username/password by performing a real IMAP login. Returns the
     * number of existing folders on success.
     */
    suspend fun verifyCredentials(username: String, password: String): Int = withContext(Dispatchers.IO) {
        // The folder count is only the success value. A failed login throws from the connect.
        withStore(username, password) { store ->
            store.defaultFolder.list("*").count { it.exists() }
        }
    }

    /**
     * All existing folders, deduplicated and sorted (own folders before shared
     * ones, marked [MailFolder.shared]), each with its unread count.
     */
    suspend fun listFolders(username: String, password: String): List<MailFolder> = withContext(Dispatchers.IO) {
        withStore(username, password) { store ->
            val listed = store.defaultFolder.list("*")
                .filter { it.exists() }
                .map { f ->
                    // Angus exposes the IMAP LIST attributes (\Noselect etc.) on IMAPFolder.
                    val attrs = runCatching { (f as? IMAPFolder)?.attributes?.toSet() }
                        .getOrNull() ?: emptySet()
                    ListedFolder(f.fullName, attrs)
                }

            // Deduplication works on the raw LIST result, before any folder is opened.
            MailRules.dedupeFolders(listed)
                .map { lf ->
                    val unread = runCatching {
                        // A folder that cannot be opened, such as a \Noselect one, counts 0 unread
                        // instead of failing the list.
                        store.getFolder(lf.name).let { f ->
                            f.open(Folder.READ_ONLY)
                            val n = f.unreadMessageCount
                            f.close(false)
                            n
                        }
                    }.getOrDefault(0)
                    MailFolder(
                        name = lf.name,
                        unread = unread,
                        shared = MailRules.isSharedFolder(lf.name),
                        attributes = lf.attributes
                    )
                }
                .sortedWith(
                    compareBy<MailFolder>(
                        { it.shared },
                        { MailRules.sortKey(MailRules.roleOf(it.name, it.attributes)) },
                        { MailRules.displayName(it.name, it.attributes).lowercase() }
                    )
                )
        }
    }

    /** (uidValidity, highest message UID) for INBOX — two cheap scalars used to *detect* mailbox change. The UID is 0L for an empty INBOX. */
    suspend fun inboxState(username: String, password: String): Pair<Long, Long> = withContext(Dispatchers.IO) {
        // A state that is already known is returned without opening another connection.
        if (lastInboxValidity >= 0) return@withContext lastInboxValidity to lastInboxMaxUid
        withStore(username, password) { store ->
            val inbox = store.getFolder("INBOX")
            inbox.open(Folder.READ_ONLY)
            try {
                val uids = inbox as UIDFolder
                // IMAP UIDs rise with sequence numbers, so the message at the last sequence number
                // carries the highest UID. With 0 messages there is no message to read, so 0L is
                // reported instead.
                val maxUid = if (inbox.messageCount == 0) 0L else uids.getUID(inbox.getMessage(inbox.messageCount))
                uids.uidValidity to maxUid
            } finally { inbox.close(false) }
        }
    }

    /** Newest-first message summaries for a folder, paginated. */
    suspend fun listMessages(
        username: String, password: String, folderName: String,
        limit: Int = 40, forceRefresh: Boolean, fetchPreviews: Boolean = true,
    ): List<MailSummary> = withContext(Dispatchers.IO) {
        // A revisit of the last listed folder is served from the cache unless a refresh is asked for.
        if (!forceRefresh && cachedFolder == folderName &&
            cachedUser == username && cachedPassword == password
        ) return@withContext cachedSummaries
        withStore(username, password) { store ->
            val folder = store.getFolder(folderName)
            folder.open(Folder.READ_ONLY)
            try {
                val uids = folder as UIDFolder
                val total = folder.messageCount
                // An empty folder returns at once; a saved list of it is emptied too.
                if (total == 0) {
                    if (cachedFolder == folderName) cachedSummaries = emptyList()
                    return@withStore emptyList<MailSummary>()
                }
                // The window is the last [limit] sequence numbers. For example, total 100 and
                // limit 40 gives messages 61..100, while total 10 gives -29, which is raised to 1
                // so the whole folder is read.
                val start = (total - limit + 1).coerceAtLeast(1)
                val messages = folder.getMessages(start, total)

                // One batched fetch of these items replaces a round trip per message in the loop
                // below.
                val fp = FetchProfile().apply {
                    add(FetchProfile.Item.ENVELOPE)
                    add(FetchProfile.Item.FLAGS)
                    add(FetchProfile.Item.CONTENT_INFO) // cheap: lets us show the paperclip without fetching the body
                    add("Message-ID")
                }
                folder.fetch(messages, fp)

                // Sequence order is oldest first, so it is reversed to put the newest message
                // first.
                val summaries = messages.reversed().map { m ->
                    val uid = uids.getUID(m)
                    MailSummary(
                        id = uid,
                        subject = m.subject ?: "(no subject)",
                        from = formatAddresses(m.from),
                        to = formatAddresses(m.allRecipients),
                        date = formatDate(m.receivedDate ?: m.sentDate),
                        unread = !m.isSet(Flags.Flag.SEEN),
                        // The list preview is read while the connection is still open.
                        snippet = if (fetchPreviews) runCatching { peekSnippet(m) }.getOrDefault("") else "",
                        starred = m.isSet(Flags.Flag.FLAGGED),
                        // Structure-only check — catches multipart/mixed and inline
                        // attachments too, not just explicit attachment disposition.
                        hasAttachments = runCatching { structureHasAttachments(m) }.getOrDefault(false),
                        folderName = folderName,
                        messageId = runCatching { m.getHeader("Message-ID")?.firstOrNull() }.getOrNull()
                    )
                }
                // The cache is written only after every summary was built. The key ignores [limit]
                // and [fetchPreviews], so a later call with different values gets these same
                // summaries.
                cachedFolder = folderName
                cachedUser = username
                cachedPassword = password
                cachedSummaries = summaries
                summaries
            } finally {
                folder.close(false)
            }
        }
    }

    /** Fetch a single full message by IMAP UID, including plain-text body. */
    suspend fun getMessage(username: String, password: String, folderName: String, uid: Long): MailMessage =
        withContext(Dispatchers.IO) {
            withStore(username, password) { store ->
                val folder = store.getFolder(folderName)
                folder.open(Folder.READ_WRITE) // READ_WRITE so opening a message can mark it read
                try {
                    val uids = folder as UIDFolder
                    val m: Message = uids.getMessageByUID(uid)
                        ?: error(
                            "That message could not be found. It may have been moved or deleted — go back and refresh the list."
                        )

                    // Walk the whole MIME tree for the body, keeping the *first* plain
                    // and HTML parts (so an attached .html can't shadow the message body)
                    // and enumerating attachments with stable part indices.
                    val parts = collectParts(m)
                    val textPart = parts.firstOrNull { it.isMimeType("text/plain") && !isAttachment(it) }
                    val htmlPart = parts.firstOrNull { it.isMimeType("text/html") && !isAttachment(it) }
                    val html = htmlPart?.let { runCatching { it.content?.toString() }.getOrNull() }
                    // If a text/plain part exists but its content cannot be read, the body is ""
                    // and the HTML part is not used as a fallback. HTML is converted to text only
                    // when there is no plain part at all.
                    val bodyText = textPart?.let { runCatching { it.content?.toString() }.getOrNull() ?: "" }
                        ?: html?.let { MailText.htmlToText(it) }
                        ?: ""

                    // Built before SEEN is set below, so [MailMessage.unread] reports the state
                    // from before this open.
                    val mail = MailMessage(
                        id = uid,
                        subject = m.subject ?: "(no subject)",
                        from = formatAddresses(m.from),
                        to = formatAddresses(m.allRecipients),
                        cc = formatAddresses(m.getRecipients(Message.RecipientType.CC)),
                        date = formatDate(m.receivedDate ?: m.sentDate),
                        bodyText = bodyText,
                        bodyHtml = html,
                        unread = !m.isSet(Flags.Flag.SEEN),
                        starred = m.isSet(Flags.Flag.FLAGGED),
                        attachments = parts.filter { isAttachment(it) }.map {
                            MailAttachment(
                                partIndex = partIndexOf(m, it),
                                name = it.fileName ?: "attachment",
                                mimeType = runCatching { it.contentType.substringBefore(';') }
                                    .getOrDefault("application/octet-stream"),
                                size = runCatching { it.size.toLong() }.getOrDefault(-1L)
                            )
                        },
                        messageId = runCatching { m.getHeader("Message-ID")?.firstOrNull() }.getOrNull(),
                        references = runCatching { m.getHeader("References")?.firstOrNull() }.getOrNull()
                    )

                    // Opening a message marks it read, so the cached list no longer holds.
                    m.setFlag(Flags.Flag.SEEN, true)
                    invalidateCache()
                    mail
                } finally {
                    folder.close(false)
                }
            }
        }

    /**
     * Fetch the raw bytes of one attachment, identified by the MIME part index from
     * [MailAttachment.partIndex]. Opens READ_ONLY so downloading never marks the
     * message read. Caps the size so a huge attachment can't exhaust memory.
     */
    suspend fun downloadAttachment(
        username: String, password: String, folderName: String, uid: Long, partIndex: String
    ): ByteArray = withContext(Dispatchers.IO) {
        withStore(username, password) { store ->
            val folder = store.getFolder(folderName)
            folder.open(Folder.READ_ONLY)
            try {
                val uids = folder as UIDFolder
                val m: Message = uids.getMessageByUID(uid)
                    ?: error("That message could not be found.")
                val part = findPartByIndex(m, partIndex)
                    ?: error("That attachment could not be found.")
                val cap = 25 * 1024 * 1024 // 25 MB
                // The reported size is only a hint and can be -1 when unknown. The strict read
                // below enforces the limit on the actual bytes.
                val size = runCatching { part.size.toLong() }.getOrDefault(-1L)
                // 25 * 1024 * 1024 = 26,214,400 bytes.
                if (size > cap) error("That attachment is larger than the 25 MB limit, so it can't be downloaded whole.")
                part.inputStream.use { readCappedStrict(it, cap) }
            } finally {
                folder.close(false)
            }
        }
    }

    /**
     * Search [folderName] for [query] across subject, body, and sender, newest
     * first and capped at [limit]. The search runs on the *server* (IMAP OR of
     * SUBJECT/FROM/BODY), so it covers the whole folder.
     */
    suspend fun search(
        username: String,
        password: String,
        folderName: String,
        query: String,
        limit: Int = 50,
        filter: SearchFilter
    ): List<MailSummary> = withContext(Dispatchers.IO) {
        withStore(username, password) { store ->
            searchOnFolder(store, folderName, query, limit, filter)
        }
    }

    internal fun searchOnFolder(
        store: Store, folderName: String, query: String, limit: Int, filter: SearchFilter
    ): List<MailSummary> {
        val folder = store.getFolder(folderName)
        folder.open(Folder.READ_ONLY)
        try {
            val uids = folder as UIDFolder
            // Server-side: OR across subject, sender, and body.
            val textTerm: SearchTerm = OrTerm(
                arrayOf(
                    SubjectTerm(query),
                    FromStringTerm(query),
                    BodyTerm(query),
                )
            )
            val matches = folder.search(
                when (filter) {
                    // "Attachments only" can't be expressed as an IMAP term
                    // server-side, so search by text here and filter by structure below.
                    SearchFilter.ALL, SearchFilter.ATTACHMENTS -> textTerm
                    // "Unread" means the \Seen flag is not set.
                    SearchFilter.UNREAD -> AndTerm(textTerm, FlagTerm(Flags(Flags.Flag.SEEN), false))
                    SearchFilter.STARRED -> AndTerm(textTerm, FlagTerm(Flags(Flags.Flag.FLAGGED), true))
                }
            )

            // Newest-first, capped — body matching can be broad.
            val newest = matches.toList().takeLast(limit).reversed()
            if (newest.isEmpty()) return emptyList()

            val fp = FetchProfile().apply {
                add(FetchProfile.Item.ENVELOPE)
                add(FetchProfile.Item.FLAGS)
                add(FetchProfile.Item.CONTENT_INFO) // bodyStructure → attachment detection
                add("Message-ID")
            }
            folder.fetch(newest.toTypedArray(), fp)

            val summaries = newest.map { m ->
                val uid = uids.getUID(m)
                MailSummary(
                    id = uid,
                    subject = m.subject ?: "(no subject)",
                    from = formatAddresses(m.from),
                    to = formatAddresses(m.allRecipients),
                    date = formatDate(m.receivedDate ?: m.sentDate),
                    unread = !m.isSet(Flags.Flag.SEEN),
                    snippet = "",
                    starred = m.isSet(Flags.Flag.FLAGGED),
                    hasAttachments = runCatching { structureHasAttachments(m) }.getOrDefault(false),
                    folderName = folderName,
                    messageId = runCatching { m.getHeader("Message-ID")?.firstOrNull() }.getOrNull()
                )
            }
            // The attachment filter runs after the cap, so ATTACHMENTS can return fewer than
            // [limit] even when more matching mail exists further back.
            return if (filter == SearchFilter.ATTACHMENTS) summaries.filter { it.hasAttachments } else summaries
        } finally {
            folder.close(false)
        }
    }

    /**
     * Search every folder in [folderNames] (on the one authenticated connection —
     * no reconnects) for [query]+[filter], then merge the results client-side
     * (see [SearchMerge]). Each folder is searched with its own small per-folder
     * cap so the result stays bounded regardless of mailbox size. A single bad
     * folder (permission/gone) is skipped rather than sinking the whole search.
     */
    suspend fun searchAll(
        username: String,
        password: String,
        query: String,
        folderNames: List<String>,
        filter: SearchFilter
    ): AllFolderSearch = withContext(Dispatchers.IO) {
        val perFolderLists = mutableListOf<List<MailSummary>>()
        val searched = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        withStore(username, password) { store ->
            for (name in folderNames) {
                try {
                    // Each folder contributes at most 25 results. A folder whose open or search
                    // throws lands in skipped, while a failed login still fails the whole call.
                    perFolderLists.add(searchOnFolder(store, name, query, 25, filter))
                    searched.add(name)
                } catch (_: Exception) {
                    skipped.add(name)
                }
            }
        }
        val merged = SearchMerge.merge(perFolderLists)
        val cap = 100
        // The flag is true when the per-folder results together exceed 100. For example, 5 full
        // folders give 5 × 25 = 125, which is over 100.
        AllFolderSearch(merged, searched, skipped, perFolderLists.sumOf { it.size } > cap)
    }

    /** Create a user-owned folder. [fullName] is the full path (e.g. "Clients/Acme").
     *  A refusal by the server surfaces to the caller as a failure. */
    suspend fun createFolder(username: String, password: String, fullName: String) {
        withContext(Dispatchers.IO) {
            withStore(username, password) { store ->
                val folder = store.getFolder(fullName)
                // An existing folder is reported before create is tried, so the server is never
                // asked to create a duplicate.
                if (folder.exists()) error("A folder with that name already exists.")
                // HOLDS_MESSAGES so the folder accepts mail.
                if (!folder.create(Folder.HOLDS_MESSAGES)) error("The server refused to create that folder.")
                invalidateCache()
            }
        }
    }

    /** Rename a folder to another full path via IMAP RENAME. */
    suspend fun renameFolder(username: String, password: String, from: String, to: String) {
        withContext(Dispatchers.IO) {
            withStore(username, password) { store ->
                val source = store.getFolder(from)
                if (!source.exists()) error("That folder could not be found.")
                val target = store.getFolder(to)
                // The target name must be free, so a rename never merges into an existing folder.
                if (target.exists()) error("A folder with that name already exists.")
                if (!source.renameTo(target)) error("The server refused to rename that folder.")
                invalidateCache()
            }
        }
    }

    /**
     * Permanently delete a folder and everything in it. recurse=true, so any
     * subfolders are deleted with it.
     */
    suspend fun deleteFolder(username: String, password: String, fullName: String) {
        withContext(Dispatchers.IO) {
            withStore(username, password) { store ->
                val folder = store.getFolder(fullName)
                if (!folder.exists()) error("That folder could not be found.")
                // The true argument makes the delete recursive.
                if (!folder.delete(true)) error("The server refused to delete that folder.")
                invalidateCache()
            }
        }
    }

    /**
     * The signed-in user's mailbox storage quota (RFC 2087) — used/limit, or null
     * if the server doesn't report it. Failure-soft: any error maps to null.
     */
    suspend fun quota(username: String, password: String): MailQuota? = withContext(Dispatchers.IO) {
        // Connect and login failures are also caught here, so quota never throws.
        runCatching {
            withStore(username, password) { store ->
                // The account quota is read from the quota roots of INBOX. Read-only open.
                val inbox = store.getFolder("INBOX")
                inbox.open(Folder.READ_ONLY)
                try {
                    // A store that is not Angus IMAP has no quota API, so the result is null.
                    val folder = inbox as? IMAPFolder ?: return@withStore null
                    // getQuota() returns null when the server has no QUOTA support. Only the
                    // STORAGE resource (matched case-insensitively) is used; without one → null.
                    val storage = folder.quota
                        ?.asSequence()
                        ?.mapNotNull { q -> q.resources?.firstOrNull { it.name.equals("STORAGE", ignoreCase = true) } }
                        ?.firstOrNull()
                        ?: return@withStore null
                    MailQuota(usageBytes = storage.usage, limitBytes = storage.limit)
                } finally {
                    inbox.close(false)
                }
            }
        }.getOrNull()
    }

    /**
     * Download the inline (cid:) image parts of one message, keyed by normalized
     * Content-ID, capped per part and in total so a hostile message can't exhaust
     * memory.
     */
    suspend fun inlineImages(
        username: String, password: String, folderName: String, uid: Long
    ): Map<String, InlineImages.Part> = withContext(Dispatchers.IO) {
        withStore(username, password) { store ->
            val folder = store.getFolder(folderName)
            folder.open(Folder.READ_ONLY)
            try {
                val uids = folder as UIDFolder
                val m: Message = uids.getMessageByUID(uid) ?: return@withStore emptyMap()
                val result = mutableMapOf<String, InlineImages.Part>()
                var total = 0
                for (part in collectParts(m)) {
                    // Parts without a Content-ID cannot be referenced by a cid: URL and are
                    // skipped.
                    val cid = runCatching { part.getHeader("Content-ID")?.firstOrNull() }.getOrNull() ?: continue
                    val mime = runCatching { part.contentType.substringBefore(';').trim() }.getOrDefault("")
                    if (!mime.startsWith("image/", ignoreCase = true) || isAttachment(part)) continue
                    // Each image is read through readCapped, so at most 5 MB (5,242,880 bytes) of
                    // it is read.
                    val bytes = runCatching { part.inputStream.use { readCapped(it, 5 * 1024 * 1024) } }
                        .getOrNull() ?: continue
                    // Images that would exceed the total cap are skipped; smaller ones may still fit.
                    if (total + bytes.size <= 10 * 1024 * 1024) {
                        total += bytes.size
                        result[InlineImages.normalize(cid)] = InlineImages.Part(mime, bytes)
                    }
                }
                result
            } finally {
                folder.close(false)
            }
        }
    }

    /**
     * Fetch just the Message-ID of one message by IMAP UID — no body/flag writes.
     * Returns null when the message or header is missing or on any failure.
     */
    suspend fun messageIdForUid(username: String, password: String, folderName: String, uid: Long): String? =
        withContext(Dispatchers.IO) {
            runCatching {
                withStore(username, password) { store ->
                    val folder = store.getFolder(folderName)
                    folder.open(Folder.READ_ONLY)
                    try {
                        val uids = folder as UIDFolder
                        val m = uids.getMessageByUID(uid) ?: return@withStore null
                        m.getHeader("Message-ID")?.firstOrNull()
                    } finally {
                        folder.close(false)
                    }
                }
            }.getOrNull()
        }

    /**
     * Move the message in [fromFolder] whose Message-ID is [messageId] into
     * [toFolder]. Returns TRUE if it moved, FALSE if no such message was found;
     * reuses [move].
     */
    suspend fun moveByMessageId(
        username: String, password: String, fromFolder: String, messageId: String, toFolder: String
    ): Boolean {
        // Lookup and move each open their own connection, so the UID is resolved first and then
        // passed to move.
        val uid = findUidByMessageId(username, password, fromFolder, messageId) ?: return false
        move(username, password, fromFolder, uid, toFolder)
        return true
    }

    /** UID of the message in [folderName] with the given Message-ID header, or null. */
    private suspend fun findUidByMessageId(
        username: String, password: String, folderName: String, messageId: String
    ): Long? = withContext(Dispatchers.IO) {
        withStore(username, password) { store ->
            val folder = store.getFolder(folderName)
            folder.open(Folder.READ_ONLY)
            try {
                // If several messages share the Message-ID, the first match is used.
                val m = folder.search(HeaderTerm("Message-ID", messageId)).firstOrNull()
                m?.let { (folder as UIDFolder).getUID(it) }
            } finally {
                folder.close(false)
            }
        }
    }

    /** Move a message to the archive folder. */
    suspend fun archive(username: String, password: String, folderName: String, uid: Long) =
        move(username, password, folderName, uid, MailRules.archiveTarget())

    /**
     * Delete. Two cases:
     * - Where [MailRules.deleteIsPermanent] holds for the folder → **permanently**
     *   delete (flag \Deleted + expunge).
     * - Anywhere else → move into the Trash folder, where it can still be
     *   reviewed or recovered.
     */
    suspend fun delete(username: String, password: String, folderName: String, uid: Long) {
        // MailRules decides per folder whether delete is permanent or a move to Trash.
        if (MailRules.deleteIsPermanent(folderName)) {
            deleteForever(username, password, folderName, uid)
        } else {
            move(username, password, folderName, uid, MailRules.trashTarget())
        }
    }

    /** Flag \Deleted and expunge a message in place — the "delete forever" path. */
    private suspend fun deleteForever(username: String, password: String, folderName: String, uid: Long) =
        withContext(Dispatchers.IO) {
            withStore(username, password) { store ->
                val source = store.getFolder(folderName)
                source.open(Folder.READ_WRITE)
                try {
                    val uids = source as UIDFolder
                    val m = uids.getMessageByUID(uid)
                        ?: error("That message could not be found. It may have been moved or deleted.")
                    m.setFlag(Flags.Flag.DELETED, true)
                    // The cache is dropped before the close below actually expunges the message.
                    invalidateCache()
                } finally {
                    // close(true) expunges the message flagged above, which makes the removal
                    // permanent.
                    source.close(true)
                }
            }
        }

    /** Move this message to another folder; see [move]. */
    suspend fun moveTo(username: String, password: String, folderName: String, uid: Long, target: String) =
        move(username, password, folderName, uid, target)

    private suspend fun move(
        username: String, password: String, fromFolder: String, uid: Long, toFolder: String
    ) = withContext(Dispatchers.IO) {
        withStore(username, password) { store ->
            val source = store.getFolder(fromFolder)
            source.open(Folder.READ_WRITE) // READ_WRITE so we can flag + expunge if the fallback is needed
            // Starts true so that the copy-and-flag fallback closes with expunge. Only a
            // successful MOVE clears it.
            var expunged = true
            try {
                val uids = source as UIDFolder
                // When the lookup fails, nothing has been moved or copied yet.
                val m = uids.getMessageByUID(uid)
                    ?: error(
                        "That message could not be found. It may have been moved or deleted — go back and refresh the list."
                    )
                val target = store.getFolder(toFolder)
                // A missing target folder is created first, so moving into Archive, Trash or a new
                // name works on a fresh account.
                if (!target.exists()) target.create(Folder.HOLDS_MESSAGES)
                // Prefer the atomic IMAP MOVE (RFC 6851): one round-trip, no expunge.
                // If it is refused, fall back to copy + flag \Deleted.
                val moved = runCatching {
                    (source as? IMAPFolder)
                        ?.moveMessages(arrayOf(m), target)
                        ?: error("Not an IMAP folder.")
                }.isSuccess
                if (moved) {
                    // The MOVE already removed the message from the source, so close without
                    // expunging.
                    expunged = false // nothing left to expunge after a MOVE
                } else {
                    source.copyMessages(arrayOf(m), target)
                    m.setFlag(Flags.Flag.DELETED, true) // expunged by the source close below
                }
                invalidateCache()
            } finally {
                // close(true) runs EXPUNGE; close(false) is used on the MOVE path.
                source.close(expunged)
            }
        }
    }

    suspend fun setSeen(username: String, password: String, folderName: String, uid: Long, seen: Boolean) =
        setFlag(username, password, folderName, uid, Flags.Flag.SEEN, seen)

    suspend fun setStarred(username: String, password: String, folderName: String, uid: Long, starred: Boolean) =
        setFlag(username, password, folderName, uid, Flags.Flag.FLAGGED, starred)

    private suspend fun setFlag(
        username: String, password: String, folderName: String, uid: Long, flag: Flags.Flag, value: Boolean
    ) = withContext(Dispatchers.IO) {
        withStore(username, password) { store ->
            val folder = store.getFolder(folderName)
            folder.open(Folder.READ_WRITE)
            try {
                val uids = folder as UIDFolder
                val m = uids.getMessageByUID(uid)
                    ?: error("That message could not be found. It may have been moved or deleted.")
                m.setFlag(flag, value)
                // close(false) below still keeps the flag change, because only expunge is skipped.
                invalidateCache()
            } finally {
                folder.close(false)
            }
        }
    }

    /** Send a plain-text (+ optional attachments, + optional threading) email over SMTP. */
    suspend fun send(username: String, password: String, fromFolder: String, model: ComposeModel) =
        withContext(Dispatchers.IO) {
            // The sender address is the login name itself.
            val message = buildMessage(username, username, model)
            val transport = smtpSession().getTransport("smtp")
            transport.connect(config.host, config.smtpPort, username, password)
            // allRecipients includes To, Cc and Bcc, so every listed address receives the message.
            transport.sendMessage(message, message.allRecipients)
            transport.close()
            invalidateCache()
        }

    /** Save mail to the Drafts folder and return its new UID. When the draft was
     *  opened from an existing UID, the old copy is flagged deleted and expunged
     *  when the folder is closed. */
    suspend fun saveDraft(username: String, password: String, model: ComposeModel): Long =
        withContext(Dispatchers.IO) {
            val message = buildMessage(username, username, model).apply {
                // The \Draft and \Seen flags are set on the message before append, so the stored
                // copy carries them.
                setFlag(Flags.Flag.DRAFT, true)
                setFlag(Flags.Flag.SEEN, true)
            }
            withStore(username, password) { store ->
                val drafts = store.getFolder(MailRules.draftsTarget())
                if (!drafts.exists()) drafts.create(Folder.HOLDS_MESSAGES)
                drafts.open(Folder.READ_WRITE)
                try {
                    drafts.appendMessages(arrayOf(message))
                    // The previous copy is flagged only once the new one is stored, so a failed
                    // append keeps it. A failed lookup of it is ignored.
                    model.draftUid?.let {
                        val old = runCatching { (drafts as UIDFolder).getMessageByUID(it) }.getOrNull()
                        old?.setFlag(Flags.Flag.DELETED, true)
                    }
                    // The freshly appended draft is read back as the message with the highest
                    // sequence number, and its UID is returned. The old copy is only flagged at
                    // this point, so it still counts in messageCount until the close below
                    // expunges it.
                    val m = drafts.getMessage(drafts.messageCount)
                    val uid = (drafts as UIDFolder).getUID(m)
                    invalidateCache()
                    uid
                } finally {
                    // close(true) expunges the flagged old copy.
                    drafts.close(true)
                }
            }
        }

    /** Permanently remove a draft message by UID (delete/discard). */
    suspend fun deleteDraft(username: String, password: String, draftUid: Long) =
        deleteForever(username, password, MailRules.draftsTarget(), draftUid)

    /** Read a Drafts message back into an editable [ComposeModel]. */
    suspend fun openDraft(username: String, password: String, draftUid: Long): ComposeModel =
        withContext(Dispatchers.IO) {
            withStore(username, password) { store ->
                val drafts = store.getFolder(MailRules.draftsTarget())
                drafts.open(Folder.READ_ONLY)
                try {
                    val m = (drafts as UIDFolder).getMessageByUID(draftUid)
                        ?: error("That draft could not be found.")
                    // Walk the whole MIME tree so a plain-text body inside
                    // multipart/mixed (a draft WITH attachments) is still found.
                    val parts = collectParts(m)
                    val textPart = parts.firstOrNull { it.isMimeType("text/plain") && !isAttachment(it) }
                    val htmlPart = parts.firstOrNull { it.isMimeType("text/html") && !isAttachment(it) }
                    // Compose bodies are plain text, so an HTML-only draft is converted to text.
                    val body =
                        textPart?.let { runCatching { it.content?.toString() }.getOrNull() ?: "" }
                            ?: htmlPart?.let {
                                MailText.htmlToText(runCatching { it.content?.toString() }.getOrNull() ?: "")
                            }
                            ?: ""
                    ComposeModel(
                        to = formatAddresses(m.getRecipients(Message.RecipientType.TO)),
                        cc = formatAddresses(m.getRecipients(Message.RecipientType.CC)),
                        bcc = formatAddresses(m.getRecipients(Message.RecipientType.BCC)),
                        subject = m.subject ?: "",
                        body = body,
                        // Carry saved attachments back so they aren't silently
                        // dropped when the draft is re-saved.
                        attachments = parts.filter { isAttachment(it) }.map {
                            ComposeAttachment(
                                fileName = it.fileName ?: "attachment",
                                mimeType = runCatching { it.contentType.substringBefore(';') }
                                    .getOrDefault("application/octet-stream"),
                                bytes = it.inputStream.use { s -> readCappedStrict(s, 25 * 1024 * 1024) },
                            )
                        },
                        draftUid = draftUid,
                        // Carry threading headers back too, so a re-saved reply
                        // stays threaded to its original.
                        inReplyTo = runCatching { m.getHeader("In-Reply-To")?.firstOrNull() }.getOrNull(),
                        references = runCatching { m.getHeader("References")?.firstOrNull() }.getOrNull(),
                    )
                } finally {
                    drafts.close(false)
                }
            }
        }

    internal fun smtpSession(): Session = Session.getInstance(
        Properties().apply {
            put("mail.smtp.host", config.host)
            put("mail.smtp.port", config.smtpPort.toString())
            put("mail.smtp.auth", "true")
            // Connection/read timeouts so a silent or flaky SMTP host can't
            // hang a send indefinitely.
            put("mail.smtp.connectiontimeout", "20000")
            put("mail.smtp.timeout", "30000")
            // When TLS is required, STARTTLS must succeed. Otherwise no TLS properties are set and
            // the session talks plain SMTP.
            if (config.tlsRequired) {
                put("mail.smtp.starttls.enable", "true")
                put("mail.smtp.starttls.required", "true")
                put("mail.smtp.ssl.socketFactory", MailTls.socketFactory(config))
                // Verify that the server's certificate matches the host name.
                put("mail.smtp.ssl.checkserveridentity", "true")
            }
        }
    )

    private fun buildMessage(username: String, identity: String, model: ComposeModel): MimeMessage {
        val session = smtpSession()
        val message = MimeMessage(session)
        message.setFrom(InternetAddress(identity))
        MailText.parseAddressList(model.to).forEach {
            message.addRecipient(Message.RecipientType.TO, InternetAddress(it))
        }
        MailText.parseAddressList(model.cc).forEach {
            message.addRecipient(Message.RecipientType.CC, InternetAddress(it))
        }
        MailText.parseAddressList(model.bcc).forEach {
            message.addRecipient(Message.RecipientType.BCC, InternetAddress(it))
        }
        // A null charset lets Jakarta Mail encode a non-ASCII subject with its default charset.
        message.setSubject(model.subject, null)
        message.sentDate = Date()

        // Threading headers for a Reply (null/absent for a new message), so a
        // reply stays in the same thread.
        model.inReplyTo?.takeIf { it.isNotBlank() }?.let { message.setHeader("In-Reply-To", it) }
        model.references?.takeIf { it.isNotBlank() }?.let { message.setHeader("References", it) }
        message.setHeader("X-Sentinel-Mail-App", "Sentinel Mail App")

        // Without attachments the message is a single text part. Otherwise it is multipart/mixed,
        // with the body text first and the attachments after it in the given order.
        if (model.attachments.isEmpty()) {
            message.setText(model.body)
        } else {
            val text = MimeBodyPart().apply { setText(model.body) }
            val mixed = MimeMultipart().apply {
                addBodyPart(text)
                model.attachments.forEach { a ->
                    val part = MimeBodyPart().apply {
                        dataHandler = DataHandler(ByteArrayDataSource(a.bytes, a.mimeType))
                        fileName = a.fileName
                    }
                    addBodyPart(part)
                }
            }
            message.setContent(mixed)
        }
        // saveChanges fills in derived headers such as Message-ID and MIME types before the
        // message is sent or appended.
        message.saveChanges()
        return message
    }

    /** Drops the cached folder listing after a change on the server. */
    private fun invalidateCache() {
        // Clearing the user and password as well means no later call can match the old key.
        cachedFolder = null
        cachedUser = null
        cachedPassword = null
        cachedSummaries = emptyList()
    }

    /** Flatten a MIME tree into its leaf (non-multipart) parts, in document order. */
    private fun collectParts(part: Part): List<Part> {
        val out = mutableListOf<Part>()
        fun walk(p: Part) {
            if (p.isMimeType("multipart/*")) {
                // A multipart part whose content is not a Multipart contributes no leaves.
                val mp = p.content as? Multipart ?: return
                for (i in 0 until mp.count) walk(mp.getBodyPart(i))
            } else {
                out.add(p)
            }
        }
        walk(part)
        return out
    }

    /** True for a part that should be offered as a download, not treated as body text. */
    private fun isAttachment(part: Part): Boolean {
        val disposition = runCatching { part.disposition }.getOrNull()
        // An explicit "attachment" disposition wins, whatever the MIME type.
        if (disposition != null && disposition.equals(Part.ATTACHMENT, ignoreCase = true)) return true
        // A named part that isn't text/plain or text/html counts as an attachment too.
        return runCatching { part.fileName }.getOrNull() != null &&
            !part.isMimeType("text/plain") &&
            !part.isMimeType("text/html")
    }

    /** True when any leaf part of [message] is an attachment. */
    internal fun structureHasAttachments(message: Message): Boolean =
        collectParts(message).any { isAttachment(it) }

    /** Short preview text from the first body part (plain text preferred), reading at most 8 KB. */
    internal fun peekSnippet(message: Message): String {
        val parts = collectParts(message)
        // Plain text is preferred, and HTML is used only when no plain body exists.
        val part = parts.firstOrNull { it.isMimeType("text/plain") && !isAttachment(it) }
            ?: parts.firstOrNull { it.isMimeType("text/html") && !isAttachment(it) }
            ?: return ""
        // The stream is decoded as UTF-8 whatever charset the part declares, and at most 8192
        // bytes are read.
        val raw = part.inputStream.use { String(readCapped(it, 8192), Charsets.UTF_8) }
        val text = if (part.isMimeType("text/html")) MailText.htmlToText(raw) else raw
        return MailText.makeSnippet(text)
    }

    /** Stable dotted path of [target] within [root]'s MIME tree, e.g. "2.1". */
    private fun partIndexOf(root: Part, target: Part): String {
        fun walk(p: Part, prefix: String): String? {
            if (p === target) return prefix
            if (p.isMimeType("multipart/*")) {
                val mp = p.content as? Multipart ?: return null
                for (i in 0 until mp.count) {
                    val childPrefix = if (prefix.isEmpty()) "${i + 1}" else "$prefix.${i + 1}"
                    walk(mp.getBodyPart(i), childPrefix)?.let { return it }
                }
            }
            return null
        }
        // A multipart root has no index of its own, so its children are numbered "1", "2", and so
        // on. A single-part root is itself "1". If [target] is not in the tree, "1" is returned.
        return walk(root, if (root.isMimeType("multipart/*")) "" else "1") ?: "1"
    }

    /** Resolve a dotted part path (produced by [partIndexOf]) back to its Part. */
    private fun findPartByIndex(root: Part, index: String): Part? {
        // This mirrors partIndexOf: "1" on a single-part message is the message itself.
        if (index == "1" && !root.isMimeType("multipart/*")) return root
        var cur: Part = root
        for (seg in index.split('.')) {
            val i = seg.toIntOrNull() ?: return null
            if (!cur.isMimeType("multipart/*")) return null
            val mp = cur.content as? Multipart ?: return null
            // Segments are 1-based. For example, "2.1" is the first child of the root's second
            // part. A non-numeric or out-of-range segment, or descending into a non-multipart
            // part, gives null.
            cur = if (i in 1..mp.count) mp.getBodyPart(i - 1) else return null
        }
        return cur
    }

    /** Read up to [cap] bytes from [input] without throwing if it's larger. */
    private fun readCapped(input: InputStream, cap: Int): ByteArray {
        // The full [cap] is allocated up front whatever the real size, and the result is trimmed
        // to the bytes actually read.
        val buf = ByteArray(cap)
        var off = 0
        while (off < cap) {
            val n = input.read(buf, off, cap - off)
            if (n < 0) break
            off += n
        }
        return buf.copyOf(off)
    }

    /** Like [readCapped] but THROWS instead of truncating when the data exceeds
     *  [cap], so an oversized attachment fails loud rather than being silently
     *  truncated. Reading cap + 1 bytes distinguishes "exactly cap" (ok) from
     *  "more than cap" (error). */
    private fun readCappedStrict(input: InputStream, cap: Int): ByteArray {
        // For the 25 MB cap this reads up to 26,214,401 bytes, and only 26,214,401 bytes is an
        // error.
        val bytes = readCapped(input, cap + 1)
        if (bytes.size > cap) {
            error("That attachment is larger than the 25 MB limit, so it can't be loaded whole.")
        }
        return bytes
    }

    /**
     * Null addresses become "".
     */
    private fun formatAddresses(addresses: Array<Address>?): String =
        addresses?.joinToString(", ") { it.toString() }.orEmpty()

    /**
     * A formatter is built per call, and Locale.US keeps day and month names in English.
     */
    private fun formatDate(date: Date?): String =
        if (date == null) "" else SimpleDateFormat("EEE, MMM d, yyyy h:mm a", Locale.US).format(date)

    companion object
}
