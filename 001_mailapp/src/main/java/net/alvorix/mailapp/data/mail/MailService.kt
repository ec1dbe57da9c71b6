package net.alvorix.mailapp.data.mail

import jakarta.activation.DataHandler
import jakarta.mail.Address
import jakarta.mail.AuthenticationFailedException
import jakarta.mail.FetchProfile
import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.FolderClosedException
import jakarta.mail.Message
import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.Store
import jakarta.mail.StoreClosedException
import jakarta.mail.Transport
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
import java.io.EOFException
import java.io.InputStream
import java.net.SocketException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.alvorix.mailapp.config.MailConfig
import org.eclipse.angus.mail.imap.IMAPFolder

/**
 * Talks to the user's hosting provider over IMAP (reading, folders, flags, moves) and SMTP
 * (sending). All IMAP work goes through one shared connection, serialized behind a mutex.
 */
class MailService(internal val config: MailConfig) {

    /**
     * The page most recently listed and the folder it came from. Incremental refreshes extend this
     * page instead of fetching a new one.
     */
    private var cachedFolder: String? = null
    private var cachedSummaries: List<MailSummary> = emptyList()

    // ---- page cache state -------------------------------------------------------------
    // The INBOX state seen the last time a page was fetched, so a change check can be
    // answered without another round-trip.
    // -1 means "unknown" (never fetched, or invalidated by a mutation).
    private var listValidity = -1L
    /**
     * The highest UID on the cached page, or 0 when that page was empty. Any value of 0 or less
     * makes listMessages do a full reload.
     */
    private var listMaxUid = -1L
    /**
     * The page size the cached page was built for. A request with a different limit does not reuse
     * the page.
     */
    private var listLimit = -1
    /**
     * These last two are written only for the INBOX, and inboxState answers from them while they
     * are 0 or more.
     */
    private var lastInboxValidity = -1L
    private var lastInboxMaxUid = -1L

    /** Forgets every cached page and INBOX state, then closes the shared connection. */
    fun clearCache() {
        cachedFolder = null
        cachedSummaries = emptyList()
        listValidity = -1L
        listMaxUid = -1L
        listLimit = -1
        lastInboxValidity = -1L
        lastInboxMaxUid = -1L
        // The cache is cleared before the connection closes, so no later reuse check can match
        // state that belonged to the old session.
        closeConnection()
    }

    /**
     * Drops the cached page so a mutation can't be shadowed by a stale hit. Called from
     * every member that changes the mailbox, so the next listMessages goes to the server.
     */
    internal fun invalidateCache() {
        cachedFolder = null
        cachedSummaries = emptyList()
        // Resetting validity and max UID to -1 is enough on its own to make the next listMessages
        // skip the reuse branch.
        listValidity = -1L
        listMaxUid = -1L
        listLimit = -1
        // lastInboxValidity/lastInboxMaxUid are kept: they describe the last read and are
        // refreshed by the next page fetch.
    }

    // ---- connection: a single SHARED Store serialized behind a Mutex ------------------
    // Every operation runs `withStore {}` and opens the folder it needs. A broken store is
    // detected, dropped, and rebuilt (with backoff) in one place.

    private val connectionMutex = Mutex()

    @Volatile private var sharedStore: Store? = null
    @Volatile private var sharedStoreUser: String? = null  // who the shared connection belongs to

    /**
     * Run [block] with the shared IMAP [Store], serialized by [connectionMutex].
     *
     * On a connection failure the store is dropped and, when [retryOnDrop] is set, [block]
     * is retried **once** with a fresh connection — that retry is only safe for read paths,
     * so write callers leave [retryOnDrop] = false and simply drop the dead connection.
     */
    internal suspend fun <T> withStore(
        username: String,
        password: String,
        retryOnDrop: Boolean = false,
        block: (Store) -> T
    ): T = connectionMutex.withLock {
        // If this step fails, the exception propagates directly. The connection-failure handling
        // below covers only failures inside block.
        val store = acquireStoreLocked(username, password)
        try {
            block(store)
        } catch (e: Exception) {
            // Server errors such as a missing folder or a refused command pass through unchanged.
            // Only a dead connection is dropped.
            if (!isConnectionFailure(e)) throw e
            dropStoreLocked(store)
            // Write paths stop here. Running them again could apply the same change twice, for
            // example copying a message twice.
            if (!retryOnDrop) throw e
            val fresh = acquireStoreLocked(username, password)
            try {
                block(fresh)
            } catch (e2: Exception) {
                // The retry gets exactly one attempt. A second connection failure also discards
                // the fresh store before rethrowing, so the next call reconnects.
                if (isConnectionFailure(e2)) dropStoreLocked(fresh)
                throw e2
            }
        }
    }

    /** Returns the shared store, (re)connecting with up to 3 attempts (0 / 1s / 3s). */
    private suspend fun acquireStoreLocked(username: String, password: String): Store {
        val current = sharedStore
        // A store is reused only if it is still connected and belongs to the same user. Switching
        // accounts always makes a new connection.
        if (current != null && sharedStoreUser == username && current.isConnected) {
            return current
        }
        // drop a stale/disconnected or different-user connection before reconnecting
        current?.let { dropStoreLocked(it) }

        var lastError: Exception? = null
        for (attempt in 0 until MAX_ATTEMPTS) {
            // Attempt 0 runs immediately, attempt 1 waits 1 s, and attempt 2 waits 3 s.
            if (attempt > 0) delay(if (attempt == 1) 1_000L else 3_000L)
            try {
                val properties = Properties().apply {
                    // 10 s to connect and 30 s per read. Without these, a hung socket could hold
                    // the mutex indefinitely.
                    put("mail.imap.connectiontimeout", "10000")
                    put("mail.imap.timeout", "30000")
                    if (config.tlsRequired) {
                        put("mail.imap.ssl.enable", "true")
                        put("mail.imap.ssl.socketFactory", MailTls.socketFactory(config))
                        // No silent retry with the default factory when the pins do not match.
                        put("mail.imap.socketFactory.fallback", "false")
                        // Certificate hostname checking stays on even with the custom socket
                        // factory.
                        put("mail.imap.ssl.checkserveridentity", "true")
                    } else {
                        put("mail.imap.ssl.enable", "false")
                    }
                }
                // getInstance is used, not getDefaultInstance, so each attempt gets a fresh
                // session with these exact properties.
                val session = Session.getInstance(properties)
                val store = session.getStore("imap")
                store.connect(config.host, config.imapPort, username, password)
                sharedStore = store
                sharedStoreUser = username
                return store
            } catch (e: AuthenticationFailedException) {
                // wrong password is permanent — never retry it
                throw e
            } catch (e: Exception) {
                // Only the last failure is reported. Earlier attempts' errors are discarded.
                lastError = e
            }
        }
        // lastError is always set after the loop, because the loop runs at least once. The
        // fallback only satisfies the type checker.
        throw lastError
            ?: IllegalStateException("Could not connect to the mail server.")
    }

    /** Closes [store] and forgets it if it is still the shared one. Caller holds the mutex. */
    private fun dropStoreLocked(store: Store) {
        // The identity check matters: a store that has already been replaced must not clear the
        // newer shared connection.
        if (sharedStore === store) {
            sharedStore = null
            sharedStoreUser = null
        }
        // Closing a store whose socket is already broken can throw. That error is ignored because
        // the store is being discarded anyway.
        runCatching { store.close() }
    }

    /** Closes and forgets the shared connection. Best-effort. */
    fun closeConnection() {
        val store = sharedStore
        sharedStore = null
        sharedStoreUser = null
        // The fields are cleared before close(), so a close that throws still leaves no shared
        // store behind.
        store?.let { runCatching { it.close() } }
    }

    /** A closed store/folder or a broken socket anywhere in the cause chain. */
    private fun isConnectionFailure(e: Throwable): Boolean {
        var cause: Throwable? = e
        while (cause != null) {
            // The whole cause chain is checked. For example, a MessagingException that wraps a
            // SocketTimeoutException still counts as a connection failure.
            if (cause is StoreClosedException || cause is FolderClosedException ||
                cause is EOFException || cause is SocketException ||
                cause is SocketTimeoutException
            ) return true
            cause = cause.cause
        }
        return false
    }

    /**
     * Confirms the credentials by opening the IMAP store, and reports how many existing
     * folders the account has.
     */
    suspend fun verifyCredentials(username: String, password: String): Int =
        withContext(Dispatchers.IO) {
            try {
                // There is no retryOnDrop here. A failed login or a dropped connection is reported
                // to the caller as-is.
                withStore(username, password) { store ->
                    store.defaultFolder.list("*").count { it.exists() }
                }
            } finally {
                // a credential check doesn't keep the shared connection open
                closeConnection()
            }
        }

    suspend fun listFolders(username: String, password: String): List<MailFolder> =
        withContext(Dispatchers.IO) {
            withStore(username, password, retryOnDrop = true) { store ->
                val named = store.defaultFolder.list("*")
                    .filter { it.exists() }
                    .map { f ->
                        val attributes = runCatching {
                            (f as? IMAPFolder)?.attributes?.toSet()
                        }.getOrNull() ?: emptySet()
                        // If the folder attributes cannot be read, an empty set is used. The
                        // folder then gets whatever role its name alone yields.
                        ListedFolder(f.fullName, attributes)
                    }

                // Unread counts are fetched only for the folders that survive deduplication, one
                // server request per folder.
                val visible = MailRules.dedupeFolders(named)

                // A count that fails to load shows as 0 instead of hiding the folder.
                visible.map { f ->
                    MailFolder(
                        f.name,
                        runCatching { store.getFolder(f.name).unreadMessageCount }
                            .getOrDefault(0),
                        MailRules.isSharedFolder(f.name),
                        f.attributes
                    )
                }.sortedWith(
                    compareBy<MailFolder> { it.shared }
                        .thenBy { MailRules.sortKey(MailRules.roleOf(it.name, it.attributes)) }
                        .thenBy { MailRules.displayName(it.name, it.attributes).lowercase() }
                )
            }
        }

    /**
     * The server's current `(INBOX UIDVALIDITY, highest INBOX UID)`.
     *
     * Answered from the last recorded INBOX page state when one is known; otherwise the
     * INBOX is opened read-only and asked directly.
     */
    suspend fun inboxState(username: String, password: String): Pair<Long, Long> =
        withContext(Dispatchers.IO) {
            // Once any INBOX page has been listed, this returns the recorded state without
            // contacting the server. invalidateCache leaves that state in place.
            lastInboxValidity.takeIf { it >= 0 }?.let { return@withContext it to lastInboxMaxUid }
            withStore(username, password, retryOnDrop = true) { store ->
                val inbox = store.getFolder("INBOX")
                inbox.open(Folder.READ_ONLY)
                try {
                    val uidFolder = inbox as UIDFolder
                    // An empty INBOX reports a max UID of 0. Otherwise the UID of the last message
                    // by sequence number is used.
                    val maxUid = if (inbox.messageCount == 0) 0L
                    else uidFolder.getUID(inbox.getMessage(inbox.messageCount))
                    uidFolder.uidValidity to maxUid
                } finally {
                    inbox.close(false)
                }
            }
        }

    suspend fun listMessages(
        username: String,
        password: String,
        folderName: String,
        limit: Int = 40,
        forceRefresh: Boolean
    ): List<MailSummary> = withContext(Dispatchers.IO) {
        withStore(username, password, retryOnDrop = true) { store ->
            val folder = store.getFolder(folderName)
            folder.open(Folder.READ_ONLY)
            try {
                val uidFolder = folder as UIDFolder
                // the cached page is only extended when it belongs to this folder, page size
                // and UIDVALIDITY
                val reusable = !forceRefresh && cachedFolder == folderName && listLimit == limit &&
                    listMaxUid > 0L && listValidity == uidFolder.uidValidity
                if (reusable) {
                    refreshPageIncrementally(folder, uidFolder, folderName, limit)
                } else {
                    loadNewestPage(folder, uidFolder, folderName, limit)
                }
            } finally {
                folder.close(false)
            }
        }
    }

    // ---- page loading & caching -------------------------------------------------------
    // The last fetched page is cached so it can be extended instead of re-fetched.
    // Mutations must call invalidateCache().

    /** The FETCH profile for a summary page: envelope, flags, structure and the threading
     *  headers. */
    private fun summaryProfile() = FetchProfile().apply {
        // Prefetching these items in one FETCH lets summaryOf read them from the prefetched data
        // instead of making one round-trip per message.
        add(FetchProfile.Item.ENVELOPE)
        add(FetchProfile.Item.FLAGS)
        add(FetchProfile.Item.CONTENT_INFO)
        // Named header fetches cover the threading headers, which ENVELOPE does not return.
        add("Message-ID")
        add("In-Reply-To")
        add("References")
    }

    private fun summaryOf(message: Message, uidFolder: UIDFolder, folderName: String): MailSummary {
        val uid = uidFolder.getUID(message)
        val subject = message.subject ?: "(no subject)"
        val from = formatAddresses(message.from)
        val to = formatAddresses(message.allRecipients)
        val date = formatDate(message.receivedDate ?: message.sentDate)
        val unread = !message.isSet(Flags.Flag.SEEN)
        val starred = message.isSet(Flags.Flag.FLAGGED)
        // If the body structure cannot be read, the message is shown without an attachment marker
        // instead of failing the whole page.
        val hasAttachments = runCatching { structureHasAttachments(message) }.getOrDefault(false)
        // the real Message-ID, for client-side thread matching
        val messageId = runCatching { message.getHeader("Message-ID")?.firstOrNull() }.getOrNull()
        val inReplyTo = runCatching { message.getHeader("In-Reply-To")?.firstOrNull() }.getOrNull()
        val references = runCatching { message.getHeader("References")?.firstOrNull() }.getOrNull()
        // Preview is always empty here. The page is built from envelope data only, without bodies.
        return MailSummary(uid, subject, from, to, date, unread, "", starred, hasAttachments, folderName, messageId, inReplyTo, references)
    }

    /**
     * The newest [limit] messages, found by widening a UID window below UIDNEXT until it
     * holds a full page or reaches UID 1. Empty when the folder reports no usable UIDNEXT.
     */
    private fun newestPageByUid(
        folder: Folder,
        uidFolder: UIDFolder,
        limit: Int
    ): List<Message> {
        // If the folder is not an IMAPFolder or UIDNEXT cannot be read, -1 is used, which leads to
        // the sequence-number fallback in loadNewestPage.
        val uidNext = runCatching { (folder as? IMAPFolder)?.uidNext ?: -1L }.getOrDefault(-1L)
        if (uidNext <= 1L) return emptyList()
        // The starting window is twice the page size, with a minimum of 32 UIDs. Deleted messages
        // leave gaps in the UID range, so the window overshoots on purpose.
        var windowSize = maxOf(limit.toLong() shl 1, 32L)
        var page = arrayOf<Message>()
        while (true) {
            val windowStart = maxOf(1L, uidNext - windowSize)
            page = uidFolder.getMessagesByUID(windowStart, UIDFolder.LASTUID)
            // Example: limit 40 and UIDNEXT 1000. The window covers 920 onward. If that holds
            // fewer than 40 messages, it grows to 680 onward, then is clamped to 1.
            if (page.size >= limit || windowStart == 1L) break
            // Shifting left by 2 multiplies the window by 4 on each pass, so a sparse folder needs
            // only a few round-trips.
            windowSize = windowSize shl 2
        }
        // The messages are in ascending UID order, so the last [limit] entries are the newest.
        return page.takeLast(limit)
    }

    /** Records the page just fetched for [folderName]; for the INBOX it also becomes the
     *  state [inboxState] reports. */
    private fun recordPageState(
        folderName: String,
        validity: Long,
        maxUid: Long,
        limit: Int,
        summaries: List<MailSummary>
    ) {
        cachedFolder = folderName
        cachedSummaries = summaries
        listValidity = validity
        listMaxUid = maxUid
        listLimit = limit
        // The name INBOX is case-insensitive in IMAP, so "inbox" also updates the INBOX state.
        if (folderName.equals("INBOX", ignoreCase = true)) {
            lastInboxValidity = validity
            lastInboxMaxUid = maxUid
        }
    }

    /** Extends the cached page with messages above its newest UID and refreshes the flags of
     *  the cached rows; rows whose message is gone drop out. */
    private fun refreshPageIncrementally(
        folder: Folder,
        uidFolder: UIDFolder,
        folderName: String,
        limit: Int
    ): List<MailSummary> {
        val arrived: Array<Message> = if (listMaxUid > 0L) {
            // Only UIDs above the cached page's highest UID are asked for, which covers arrivals
            // since the last listing.
            uidFolder.getMessagesByUID(listMaxUid + 1L, UIDFolder.LASTUID)
        } else {
            arrayOf()
        }
        val fresh = if (arrived.isNotEmpty()) {
            folder.fetch(arrived, summaryProfile())
            arrived.map { summaryOf(it, uidFolder, folderName) }
        } else {
            emptyList()
        }

        // UIDs that no longer exist come back as null entries and are filtered out. Their rows
        // then drop from the page.
        val cachedMessages = uidFolder.getMessagesByUID(cachedSummaries.map { it.uid }.toLongArray())
            .filterNotNull()
        // Cached rows need only their current flags refreshed. Their envelope data does not
        // change.
        val flagsOnly = FetchProfile().apply { add(FetchProfile.Item.FLAGS) }
        if (cachedMessages.isNotEmpty()) {
            folder.fetch(cachedMessages.toTypedArray(), flagsOnly)
        }
        val flags = HashMap<Long, Pair<Boolean, Boolean>>()
        for (message in cachedMessages) {
            flags[uidFolder.getUID(message)] =
                message.isSet(Flags.Flag.SEEN) to message.isSet(Flags.Flag.FLAGGED)
        }
        // A cached row is kept only if its UID came back from the server. Expunged or moved
        // messages disappear from the page.
        val kept = cachedSummaries.mapNotNull { summary ->
            flags[summary.uid]?.let { (seen, starred) ->
                summary.copy(unread = !seen, starred = starred)
            }
        }

        // The fresh rows come first, so when a UID appears in both lists, distinctBy keeps the
        // newly fetched copy.
        val page = (fresh + kept)
            .distinctBy { it.uid }
            .sortedByDescending { it.uid }
            .take(limit)
        // listValidity is carried over unchanged, because listMessages already matched it against
        // the server. An empty page records 0, which forces a full load next time.
        recordPageState(folderName, listValidity, page.firstOrNull()?.uid ?: 0L, limit, page)
        return page
    }

    /** Fetches the newest [limit] messages of [folder], newest first, and records the page. */
    private fun loadNewestPage(
        folder: Folder,
        uidFolder: UIDFolder,
        folderName: String,
        limit: Int
    ): List<MailSummary> {
        val total = folder.messageCount
        if (total == 0) {
            // An empty folder is still recorded, with max UID 0, so inboxState can report an empty
            // INBOX without another request.
            recordPageState(folderName, uidFolder.uidValidity, 0L, limit, emptyList())
            return emptyList()
        }
        val byUid = newestPageByUid(folder, uidFolder, limit)
        // fall back to sequence numbers when the UID window yields nothing
        val messages = if (byUid.isNotEmpty()) {
            byUid.toTypedArray()
        } else {
            // Sequence numbers are 1-based. Example: 100 messages and limit 40 gives messages 61
            // through 100.
            folder.getMessages(maxOf(1, total - limit + 1), total)
        }
        folder.fetch(messages, summaryProfile())
        // Both sources list the oldest message first, so the order is reversed to show the newest
        // first.
        val page = messages.reversed().map { summaryOf(it, uidFolder, folderName) }
        recordPageState(folderName, uidFolder.uidValidity, page.firstOrNull()?.uid ?: 0L, limit, page)
        return page
    }

    suspend fun getMessage(
        username: String,
        password: String,
        folderName: String,
        uid: Long
    ): MailMessage = withContext(Dispatchers.IO) {
        withStore(username, password, retryOnDrop = true) { store ->
            val folder = store.getFolder(folderName)
            // READ_WRITE because opening the message also marks it as seen and persists
            // that flag to the server.
            folder.open(Folder.READ_WRITE)
            try {
                val uidFolder = folder as UIDFolder
                val message = uidFolder.getMessageByUID(uid)
                    ?: throw IllegalStateException(
                        "That message could not be found. It may have been moved or deleted — go back and refresh the list."
                    )
                // Read before the body: fetching the body marks the message seen on the server.
                val unread = !message.isSet(Flags.Flag.SEEN)

                val parts = collectParts(message)
                // An inline text/plain part is preferred as the body. HTML is converted to text
                // only when there is no plain part.
                val textPart = parts.firstOrNull { it.isMimeType("text/plain") && !isAttachment(it) }
                val htmlPart = parts.firstOrNull { it.isMimeType("text/html") && !isAttachment(it) }
                val html = htmlPart?.let { runCatching { it.content?.toString() }.getOrNull() }
                val body = if (textPart != null) {
                    runCatching { textPart.content?.toString() }.getOrNull() ?: ""
                } else {
                    html?.let { MailText.htmlToText(it) } ?: ""
                }

                val mailMessage = MailMessage(
                    uid = uid,
                    subject = message.subject ?: "(no subject)",
                    from = formatAddresses(message.from),
                    to = formatAddresses(message.getRecipients(Message.RecipientType.TO)),
                    cc = formatAddresses(message.getRecipients(Message.RecipientType.CC)),
                    dateText = formatDate(message.receivedDate ?: message.sentDate),
                    bodyText = body,
                    htmlBody = html,
                    unread = unread,
                    starred = message.isSet(Flags.Flag.FLAGGED),
                    attachments = parts.filter { isAttachment(it) }.map { part ->
                        MailAttachment(
                            partIndex = partIndexOf(message, part),
                            fileName = part.fileName ?: "attachment",
                            mimeType = runCatching {
                                // Parameters are removed from the type. For example,
                                // "application/pdf; name=a.pdf" becomes "application/pdf".
                                part.contentType.substringBefore(';')
                            }.getOrDefault("application/octet-stream"),
                            sizeBytes = runCatching { part.size.toLong() }.getOrDefault(-1)
                        )
                    },
                    messageId = runCatching { message.getHeader("Message-ID")?.firstOrNull() }.getOrNull(),
                    references = runCatching { message.getHeader("References")?.firstOrNull() }.getOrNull(),
                )

                // The flag is set after mailMessage is built, so the returned unread value
                // reflects the state before this open.
                message.setFlag(Flags.Flag.SEEN, true)
                mailMessage
            } finally {
                folder.close(false)
            }
        }
    }

    /** Downloads one attachment's bytes, capped at 25 MB so a huge file can't OOM the app. */
    suspend fun downloadAttachment(
        username: String,
        password: String,
        folderName: String,
        uid: Long,
        partIndex: String
    ): ByteArray = withContext(Dispatchers.IO) {
        withStore(username, password, retryOnDrop = true) { store ->
            val folder = store.getFolder(folderName)
            folder.open(Folder.READ_ONLY)
            try {
                val uidFolder = folder as UIDFolder
                val message = uidFolder.getMessageByUID(uid)
                    ?: throw IllegalStateException("That message could not be found.")
                val part = findPartByIndex(message, partIndex)
                    ?: throw IllegalStateException("That attachment could not be found.")
                // A part that does not declare its size gives -1 and passes this check.
                // readCappedStrict still enforces the cap while reading.
                val declaredSize = runCatching { part.size.toLong() }.getOrDefault(-1)
                // This rejects early when the declared size is already too large.
                if (declaredSize > MAX_ATTACHMENT_BYTES) {
                    throw IllegalStateException(
                        "That attachment is larger than the 25 MB limit, so it can't be downloaded whole."
                    )
                }
                // The stream is closed even when the cap check throws.
                part.inputStream.use { readCappedStrict(it, MAX_ATTACHMENT_BYTES) }
            } finally {
                folder.close(false)
            }
        }
    }

    /**
     * Search one folder for messages matching [query] in subject, sender **or body**, using the
     * server-side IMAP SEARCH command (so it works on entire mailbox folders, not just a loaded
     * page). Body matching makes it slower on big folders, hence [limit] short-circuit.
     */
    suspend fun search(
        username: String,
        password: String,
        folderName: String,
        query: String,
        limit: Int = 50,
        filter: SearchFilter
    ): List<MailSummary> = withContext(Dispatchers.IO) {
        withStore(username, password, retryOnDrop = true) { store ->
            val folder = store.getFolder(folderName)
            folder.open(Folder.READ_ONLY)
            try {
                val uidFolder = folder as UIDFolder

                // server-side IMAP SEARCH over subject, sender or body
                val textTerm: SearchTerm = OrTerm(
                    arrayOf<SearchTerm>(
                        SubjectTerm(query),
                        FromStringTerm(query),
                        BodyTerm(query),
                    )
                )
                // Unread is matched as "SEEN flag not set". Starred is matched as "FLAGGED flag
                // set".
                val term: SearchTerm = when (filter) {
                    // No flag restriction — but we still evaluate ATTACHMENTS below.
                    SearchFilter.ALL, SearchFilter.ATTACHMENTS -> textTerm
                    SearchFilter.UNREAD ->
                        AndTerm(textTerm, FlagTerm(Flags(Flags.Flag.SEEN), false))
                    SearchFilter.STARRED ->
                        AndTerm(textTerm, FlagTerm(Flags(Flags.Flag.FLAGGED), true))
                }
                val matched = folder.search(term)

                // Search results come back in ascending sequence order. Example: 120 matches with
                // limit 50 keeps the 50 newest, newest first.
                val wanted = matched.takeLast(limit).reversed()
                // Returning from inside the try still runs the finally block, so the folder is
                // closed.
                if (wanted.isEmpty()) return@withStore emptyList()

                folder.fetch(
                    wanted.toTypedArray(),
                    FetchProfile().apply {
                        add(FetchProfile.Item.ENVELOPE)
                        add(FetchProfile.Item.FLAGS)
                        add(FetchProfile.Item.CONTENT_INFO)
                        add("Message-ID")
                    }
                )

                val results = wanted.map { message ->
                    val uid = uidFolder.getUID(message)
                    val subject = message.subject ?: "(no subject)"
                    MailSummary(
                        uid = uid,
                        subject = subject,
                        from = formatAddresses(message.from),
                        to = formatAddresses(message.allRecipients),
                        dateText = formatDate(message.receivedDate ?: message.sentDate),
                        unread = !message.isSet(Flags.Flag.SEEN),
                        snippet = "",
                        starred = message.isSet(Flags.Flag.FLAGGED),
                        hasAttachments = runCatching {
                            structureHasAttachments(message)
                        }.getOrDefault(false),
                        messageId = runCatching { message.getHeader("Message-ID")?.firstOrNull() }.getOrNull(),
                        folderName = folderName
                    )
                }

                // wanted is newest-first, so results are already newest-first.
                if (filter == SearchFilter.ATTACHMENTS) results.filter { it.hasAttachments } else results
            } finally {
                folder.close(false)
            }
        }
    }

    /**
     * Search every folder in [folderNames] for [query] over subject/sender/body, server-side,
     * one folder after another over the shared connection, and merge the newest matches.
     * Returns an [AllFolderSearch] including which folders failed (so a brief outage isn't
     * reported as "no matches").
     */
    suspend fun searchAll(
        username: String,
        password: String,
        query: String,
        folderNames: List<String>,
        filter: SearchFilter
    ): AllFolderSearch = withContext(Dispatchers.IO) {
        // successful and perFolder grow together, so each entry in perFolder belongs to the folder
        // at the same position in successful.
        val perFolder = mutableListOf<List<MailSummary>>()
        val successful = mutableListOf<String>()
        val failed = mutableListOf<String>()
        withStore(username, password, retryOnDrop = true) { store ->
            folderNames.forEach { folderName ->
                try {
                    // This uses the store that is already checked out. Calling the public search
                    // would need connectionMutex again, and that Mutex is not reentrant.
                    perFolder += searchOnFolder(store, folderName, query, 25, filter)
                    successful += folderName
                } catch (_: Exception) {
                    failed += folderName
                }
            }
        }
        val merged = SearchMerge.merge(perFolder)
        // Up to 25 matches are taken per folder. The flag is set when more than 100 matches were
        // collected in total.
        val anyTruncated = perFolder.sumOf { it.size } > 100
        AllFolderSearch(merged, successful, failed, anyTruncated)
    }

    /** Per-folder search body used by [searchAll]: server-side IMAP SEARCH plus attachment
     *  filtering. */
    private fun searchOnFolder(
        store: Store,
        folderName: String,
        query: String,
        limit: Int,
        filter: SearchFilter
    ): List<MailSummary> {
        val folder = store.getFolder(folderName)
        folder.open(Folder.READ_ONLY)
        try {
            val uidFolder = folder as UIDFolder

            val textTerm: SearchTerm = OrTerm(
                arrayOf<SearchTerm>(
                    SubjectTerm(query),
                    FromStringTerm(query),
                    BodyTerm(query),
                )
            )
            val term: SearchTerm = when (filter) {
                SearchFilter.ALL, SearchFilter.ATTACHMENTS -> textTerm
                SearchFilter.UNREAD ->
                    AndTerm(textTerm, FlagTerm(Flags(Flags.Flag.SEEN), false))
                SearchFilter.STARRED ->
                    AndTerm(textTerm, FlagTerm(Flags(Flags.Flag.FLAGGED), true))
            }
            val matched = folder.search(term)

            // Same rule as in search: the newest [limit] matches are kept, newest first.
            val wanted = matched.takeLast(limit).reversed()
            if (wanted.isEmpty()) return emptyList()

            folder.fetch(
                wanted.toTypedArray(),
                FetchProfile().apply {
                    add(FetchProfile.Item.ENVELOPE)
                    add(FetchProfile.Item.FLAGS)
                    add(FetchProfile.Item.CONTENT_INFO)
                    add("Message-ID")
                }
            )

            val results = wanted.map { message ->
                MailSummary(
                    uid = uidFolder.getUID(message),
                    subject = message.subject ?: "(no subject)",
                    from = formatAddresses(message.from),
                    to = formatAddresses(message.allRecipients),
                    dateText = formatDate(message.receivedDate ?: message.sentDate),
                    unread = !message.isSet(Flags.Flag.SEEN),
                    snippet = "",
                    starred = message.isSet(Flags.Flag.FLAGGED),
                    hasAttachments = runCatching { structureHasAttachments(message) }.getOrDefault(false),
                    messageId = runCatching { message.getHeader("Message-ID")?.firstOrNull() }.getOrNull(),
                    folderName = folderName
                )
            }
            // wanted is newest-first; do not re-sort here.
            return if (filter == SearchFilter.ATTACHMENTS) {
                results.filter { it.hasAttachments }
            } else results
        } finally {
            folder.close(false)
        }
    }

    // ---- folder management (custom folders) -------------------------------------------

    suspend fun createFolder(
        username: String,
        password: String,
        fullName: String
    ) = withContext(Dispatchers.IO) {
        // This is a write, so there is no retryOnDrop. A dropped connection is reported to the
        // caller, not retried.
        withStore(username, password) { store ->
            val folder = store.getFolder(fullName)
            if (folder.exists()) {
                throw IllegalStateException("A folder with that name already exists.")
            }
            if (!folder.create(Folder.HOLDS_MESSAGES)) {
                throw IllegalStateException("The server refused to create that folder.")
            }
            invalidateCache()
        }
    }

    /** Renames a folder by its full server path. */
    suspend fun renameFolder(
        username: String,
        password: String,
        from: String,
        to: String
    ) = withContext(Dispatchers.IO) {
        withStore(username, password) { store ->
            val source = store.getFolder(from)
            if (!source.exists()) {
                throw IllegalStateException("That folder could not be found.")
            }
            val target = store.getFolder(to)
            if (target.exists()) {
                throw IllegalStateException("A folder with that name already exists.")
            }
            // Checking that the target does not exist first keeps the rename from merging into or
            // clobbering an existing folder.
            if (!source.renameTo(target)) {
                throw IllegalStateException("The server refused to rename that folder.")
            }
            invalidateCache()
        }
    }

    /** Deletes a folder and any messages inside it. */
    suspend fun deleteFolder(
        username: String,
        password: String,
        fullName: String
    ) = withContext(Dispatchers.IO) {
        withStore(username, password) { store ->
            val folder = store.getFolder(fullName)
            if (!folder.exists()) {
                throw IllegalStateException("That folder could not be found.")
            }
            // With recurse = true, subfolders are deleted along with the folder.
            if (!folder.delete(true)) {
                throw IllegalStateException("The server refused to delete that folder.")
            }
            invalidateCache()
        }
    }

    // ---- storage quota (absent is not an error) ---------------------------------------

    /**
     * The account's STORAGE quota as reported for the INBOX, or null when the server reports
     * none or the lookup fails. Callers hide their UI on null.
     */
    suspend fun quota(username: String, password: String): MailQuota? =
        withContext(Dispatchers.IO) {
            // Any failure gives null, including a connection or login failure, because the caller
            // treats null as "no quota to show".
            runCatching {
                withStore(username, password, retryOnDrop = true) { store ->
                    val inbox = store.getFolder("INBOX")
                    inbox.open(Folder.READ_ONLY)
                    try {
                        // A server without quota support, or a non-IMAP folder, gives null instead
                        // of an error.
                        val quotas = (inbox as? IMAPFolder)?.quota ?: return@withStore null
                        val storage = quotas.firstNotNullOfOrNull { quota ->
                            quota.resources?.firstOrNull { it.name.equals("STORAGE", ignoreCase = true) }
                        } ?: return@withStore null
                        MailQuota(storage.usage, storage.limit)
                    } finally {
                        inbox.close(false)
                    }
                }
            }.getOrNull()
        }

    // ---- inline images (cid:) ---------------------------------------------------------

    /**
     * Inline image parts of ONE message, keyed by normalized Content-ID. Parts that are
     * attachments are skipped; each image is capped at 5 MB and all of them at 10 MB.
     */
    suspend fun inlineImages(
        username: String,
        password: String,
        folderName: String,
        uid: Long
    ): Map<String, InlineImages.Part> = withContext(Dispatchers.IO) {
        withStore(username, password, retryOnDrop = true) { store ->
            val folder = store.getFolder(folderName)
            folder.open(Folder.READ_ONLY)
            try {
                val message = (folder as UIDFolder).getMessageByUID(uid)
                    ?: return@withStore emptyMap()
                val result = LinkedHashMap<String, InlineImages.Part>()
                var totalBytes = 0
                for (part in collectParts(message)) {
                    val cid = runCatching { part.getHeader("Content-ID")?.firstOrNull() }
                        .getOrNull() ?: continue
                    val mime = runCatching { part.contentType.substringBefore(';').trim() }
                        .getOrDefault("")
                    if (!mime.startsWith("image/", ignoreCase = true) || isAttachment(part)) continue
                    val bytes = runCatching {
                        // readCapped truncates at 5 MB instead of failing. An image that cannot be
                        // read is skipped.
                        part.inputStream.use { readCapped(it, MAX_INLINE_IMAGE_BYTES) }
                    }.getOrNull() ?: continue
                    // An image that would push the total past 10 MB is skipped, but smaller ones
                    // after it can still fit. Example: images of 4 MB, 4 MB, 3 MB and 1 MB keep
                    // the first two and the last one.
                    if (totalBytes + bytes.size > MAX_INLINE_TOTAL_BYTES) continue
                    totalBytes += bytes.size
                    result[InlineImages.normalize(cid)] = InlineImages.Part(mime, bytes)
                }
                result
            } finally {
                folder.close(false)
            }
        }
    }

    // ---- thread membership --------------------------------------------------------------

    /** Resolves one message's Message-ID header. Null on any read failure. */
    suspend fun messageIdForUid(
        username: String,
        password: String,
        folderName: String,
        uid: Long
    ): String? = withContext(Dispatchers.IO) {
        runCatching {
            withStore(username, password, retryOnDrop = true) { store ->
                val folder = store.getFolder(folderName)
                folder.open(Folder.READ_ONLY)
                try {
                    (folder as UIDFolder).getMessageByUID(uid)
                        ?.getHeader("Message-ID")?.firstOrNull()
                } finally {
                    folder.close(false)
                }
            }
        }.getOrNull()
    }

    /** Finds the UID of the message carrying [messageId] in [folderName]. Null on any miss. */
    private suspend fun findUidByMessageId(
        username: String,
        password: String,
        folderName: String,
        messageId: String
    ): Long? = withContext(Dispatchers.IO) {
        runCatching {
            withStore(username, password, retryOnDrop = true) { store ->
                val folder = store.getFolder(folderName)
                folder.open(Folder.READ_ONLY)
                try {
                    // If several messages share the Message-ID, the first match is used.
                    folder.search(HeaderTerm("Message-ID", messageId))
                        .firstOrNull()?.let { (folder as UIDFolder).getUID(it) }
                } finally {
                    folder.close(false)
                }
            }
        }.getOrNull()
    }

    /** Moves the message carrying [messageId] from [fromFolder] to [toFolder]. False when
     *  the message can't be found there. */
    suspend fun moveByMessageId(
        username: String,
        password: String,
        fromFolder: String,
        messageId: String,
        toFolder: String
    ): Boolean {
        // The UID is looked up by Message-ID, so a UID held from an earlier listing is never used.
        val liveUid = findUidByMessageId(username, password, fromFolder, messageId) ?: return false
        move(username, password, fromFolder, liveUid, toFolder)
        return true
    }

    // ---- actions ------------------------------------------------------------------------

    suspend fun archive(username: String, password: String, folderName: String, uid: Long) =
        move(username, password, folderName, uid, MailRules.archiveTarget())

    /**
     * Deletes a message. Where [MailRules.deleteIsPermanent] says so it is expunged for good;
     * otherwise it is moved to Trash.
     */
    suspend fun delete(username: String, password: String, folderName: String, uid: Long) {
        // MailRules decides this per folder, for example whether the message is already in Trash.
        if (MailRules.deleteIsPermanent(folderName)) {
            deleteForever(username, password, folderName, uid)
        } else {
            move(username, password, folderName, uid, MailRules.trashTarget())
        }
    }

    /** Permanently removes the message at [uid] in [folderName] by flagging it `\Deleted` and
     *  expunging — no Trash copy. */
    private suspend fun deleteForever(
        username: String,
        password: String,
        folderName: String,
        uid: Long
    ) = withContext(Dispatchers.IO) {
        // A write, so there is no retry. Flagging a message twice would be harmless, but expunging
        // would act on whatever is flagged in the folder at that moment.
        withStore(username, password) { store ->
            val source = store.getFolder(folderName)
            // READ_WRITE so close(true) can expunge the DELETED flag
            source.open(Folder.READ_WRITE)
            try {
                val message = (source as UIDFolder).getMessageByUID(uid)
                    ?: throw IllegalStateException(
                        "That message could not be found. It may have been moved or deleted."
                    )
                // The close(true) in finally expunges every message flagged \Deleted in this
                // folder, not just this one.
                message.setFlag(Flags.Flag.DELETED, true)
                invalidateCache()
            } finally {
                source.close(true)
            }
        }
    }

    /** Moves a message to an arbitrary [target] folder. */
    suspend fun moveTo(
        username: String,
        password: String,
        folderName: String,
        uid: Long,
        target: String
    ) = move(username, password, folderName, uid, target)

    private suspend fun move(
        username: String,
        password: String,
        fromFolder: String,
        uid: Long,
        toFolder: String
    ) = withContext(Dispatchers.IO) {
        withStore(username, password) { store ->
            val source = store.getFolder(fromFolder)
            // READ_WRITE so close(true) can expunge the DELETED flag on fallback
            source.open(Folder.READ_WRITE)
            var expungeOnClose = true
            try {
                val uidFolder = source as UIDFolder
                // resolved under the same store checkout as the move itself
                val message = uidFolder.getMessageByUID(uid)
                    ?: throw IllegalStateException(
                        "That message could not be found. It may have been moved or deleted — go back and refresh the list."
                    )
                val target = store.getFolder(toFolder)
                // If creating the target fails, the move below fails. That surfaces the error.
                if (!target.exists()) target.create(Folder.HOLDS_MESSAGES)
                // This uses IMAP MOVE when possible. If that fails, the fallback copies the
                // message, flags the original \Deleted, and expunges it on close.
                val moved = runCatching {
                    val imapSource = source as? IMAPFolder
                        ?: throw IllegalStateException("Not an IMAP folder.")
                    imapSource.moveMessages(arrayOf(message), target)
                }.isSuccess
                if (!moved) {
                    source.copyMessages(arrayOf(message), target)
                    // The source copy is removed only after the copy succeeded. If the copy
                    // throws, nothing is flagged.
                    message.setFlag(Flags.Flag.DELETED, true)
                } else {
                    // a successful MOVE already removed the source copy; nothing to expunge
                    expungeOnClose = false
                }
                invalidateCache()
            } finally {
                source.close(expungeOnClose)
            }
        }
    }

    suspend fun setSeen(username: String, password: String, folderName: String, uid: Long, seen: Boolean) =
        setFlag(username, password, folderName, uid, Flags.Flag.SEEN, seen)

    /** Toggles the message's IMAP `\Flagged` flag — the star the message list shows. */
    suspend fun setStarred(username: String, password: String, folderName: String, uid: Long, starred: Boolean) =
        setFlag(username, password, folderName, uid, Flags.Flag.FLAGGED, starred)

    private suspend fun setFlag(
        username: String,
        password: String,
        folderName: String,
        uid: Long,
        flag: Flags.Flag,
        value: Boolean
    ) = withContext(Dispatchers.IO) {
        withStore(username, password) { store ->
            val folder = store.getFolder(folderName)
            // The flag is stored on the server by setFlag itself. That is why close(false) is
            // enough here.
            folder.open(Folder.READ_WRITE)
            try {
                val message = (folder as UIDFolder).getMessageByUID(uid)
                    ?: throw IllegalStateException(
                        "That message could not be found. It may have been moved or deleted."
                    )
                message.setFlag(flag, value)
                invalidateCache()
            } finally {
                folder.close(false)
            }
        }
    }

    /** Sends [model] via SMTP. */
    suspend fun send(username: String, password: String, fromFolder: String, model: ComposeModel) {
        withContext(Dispatchers.IO) {
            // The identity is the login name, so the From address is always the account the
            // message is sent with.
            val message = buildMessage(username, username, model)
            // This authenticates its own SMTP connection. It does not use the shared IMAP store or
            // the mutex.
            Transport.send(message, username, password)
        }
    }

    /**
     * Saves [model] into the Drafts folder, replacing the previous save when the model carries
     * a draftUid. Returns the UID of the saved draft.
     */
    suspend fun saveDraft(username: String, password: String, model: ComposeModel): Long =
        withContext(Dispatchers.IO) {
            // The message is built before taking the mutex, so MIME assembly does not hold up
            // other mail calls.
            val message = buildMessage(username, username, model).apply {
                setFlag(Flags.Flag.DRAFT, true)
                // These flags are sent with the APPEND, so the draft shows up already read and
                // marked as a draft.
                setFlag(Flags.Flag.SEEN, true)
            }
            withStore(username, password) { store ->
                val drafts = store.getFolder(MailRules.draftsTarget())
                if (!drafts.exists()) {
                    drafts.create(Folder.HOLDS_MESSAGES)
                }

                drafts.open(Folder.READ_WRITE)
                try {
                    val uidFolder = drafts as UIDFolder
                    drafts.appendMessages(arrayOf(message))

                    // The previous draft is only flagged here, once the new copy is stored, so a
                    // failed append keeps it. If it is already gone, nothing is flagged. It is
                    // removed by the expunge when the folder closes.
                    model.draftUid?.let { previousUid ->
                        runCatching { uidFolder.getMessageByUID(previousUid) }
                            .getOrNull()?.setFlag(Flags.Flag.DELETED, true)
                    }

                    // The draft just appended is taken to be the last message by sequence number
                    // in Drafts.
                    val savedMessage = drafts.getMessage(drafts.messageCount)
                    val savedUid = uidFolder.getUID(savedMessage)
                    invalidateCache()
                    savedUid
                } finally {
                    // `true` expunges the superseded draft flagged above
                    drafts.close(true)
                }
            }
        }

    /** Permanently deletes the saved draft at [draftUid] (flag `\Deleted` + expunge). */
    suspend fun deleteDraft(username: String, password: String, draftUid: Long) =
        deleteForever(username, password, MailRules.draftsTarget(), draftUid)

    /** Reconstructs a [ComposeModel] from the saved draft at [draftUid]. Opens READ_ONLY.
     *  Carries across attachment bytes, the in-reply-to/references threading headers, and
     *  the draftUid. */
    suspend fun openDraft(username: String, password: String, draftUid: Long): ComposeModel =
        withContext(Dispatchers.IO) {
            withStore(username, password, retryOnDrop = true) { store ->
                val drafts = store.getFolder(MailRules.draftsTarget())
                drafts.open(Folder.READ_ONLY)
                try {
                    val uidFolder = drafts as UIDFolder
                    val message = uidFolder.getMessageByUID(draftUid)
                        ?: throw IllegalStateException("That draft could not be found.")

                    val parts = collectParts(message)
                    val textPart = parts.firstOrNull { it.isMimeType("text/plain") && !isAttachment(it) }
                    val htmlPart = parts.firstOrNull { it.isMimeType("text/html") && !isAttachment(it) }
                    val body = when {
                        // Same body choice as getMessage. An HTML-only draft is converted to plain
                        // text, because the compose model holds only text.
                        textPart != null -> runCatching { textPart.content?.toString() }.getOrNull() ?: ""
                        htmlPart != null -> MailText.htmlToText(
                            runCatching { htmlPart.content?.toString() }.getOrNull() ?: ""
                        )
                        else -> ""
                    }

                    val attachments = parts.filter { isAttachment(it) }.map { part ->
                        ComposeAttachment(
                            fileName = part.fileName ?: "attachment",
                            mimeType = runCatching {
                                part.contentType.substringBefore(';')
                            }.getOrDefault("application/octet-stream"),
                            bytes = part.inputStream.use { readCappedStrict(it, MAX_ATTACHMENT_BYTES) },
                        )
                    }

                    ComposeModel(
                        to = formatAddresses(message.getRecipients(Message.RecipientType.TO)),
                        cc = formatAddresses(message.getRecipients(Message.RecipientType.CC)),
                        bcc = formatAddresses(message.getRecipients(Message.RecipientType.BCC)),
                        subject = message.subject ?: "",
                        // The program's own line ends, so the composer finds the signature again.
                        body = body.replace("\r\n", "\n"),
                        attachments = attachments,
                        draftUid = draftUid,
                        inReplyTo = runCatching { message.getHeader("In-Reply-To")?.firstOrNull() }.getOrNull(),
                        references = runCatching { message.getHeader("References")?.firstOrNull() }.getOrNull(),
                    )
                } finally {
                    drafts.close(false)
                }
            }
        }

    internal fun smtpSession(): Session = Session.getInstance(
        Properties().apply {
            put("mail.smtp.host", config.host)
            // This must be a String, because Properties.getProperty returns null for a value of
            // any other type.
            put("mail.smtp.port", config.smtpPort.toString())
            put("mail.smtp.auth", "true")
            put("mail.smtp.connectiontimeout", "20000")
            put("mail.smtp.timeout", "30000")
            if (config.tlsRequired) {
                put("mail.smtp.starttls.enable", "true")
                // With "required" set, the session refuses to continue instead of sending without
                // TLS when the server does not offer STARTTLS.
                put("mail.smtp.starttls.required", "true")
                put("mail.smtp.ssl.socketFactory", MailTls.socketFactory(config))
                put("mail.smtp.ssl.checkserveridentity", "true")
            }
        }
    )

    internal fun buildMessage(username: String, identity: String, model: ComposeModel): MimeMessage =
        MimeMessage(smtpSession()).apply {
            setFrom(InternetAddress(identity))
            MailText.parseAddressList(model.to).forEach {
                addRecipient(Message.RecipientType.TO, InternetAddress(it))
            }
            MailText.parseAddressList(model.cc).forEach {
                addRecipient(Message.RecipientType.CC, InternetAddress(it))
            }
            MailText.parseAddressList(model.bcc).forEach {
                addRecipient(Message.RecipientType.BCC, InternetAddress(it))
            }
            setSubject(model.subject, null)
            sentDate = Date()
            // Blank threading headers are left out instead of being written empty.
            model.inReplyTo?.takeIf { it.isNotBlank() }?.let { setHeader("In-Reply-To", it) }
            model.references?.takeIf { it.isNotBlank() }?.let { setHeader("References", it) }
            // Provenance — "this message came from our app".
            setHeader("X-Acme-Mail-App", "Acme Mail App")

            if (model.attachments.isEmpty()) {
                setText(model.body)
            } else {
                val parts = MimeMultipart().apply {
                    // The body text is always the first part, ahead of the attachments.
                    addBodyPart(MimeBodyPart().apply { setText(model.body) })
                    model.attachments.forEach { att ->
                        addBodyPart(
                            MimeBodyPart().apply {
                                dataHandler = DataHandler(ByteArrayDataSource(att.bytes, att.mimeType))
                                fileName = att.fileName
                            }
                        )
                    }
                }
                setContent(parts)
            }
            // This writes the MIME headers and Message-ID now, so an appended draft carries them
            // too, not only a sent message.
            saveChanges()
        }

    // ---- helpers -------------------------------------------------------------------------

    private fun collectParts(part: Part): List<Part> {
        val result = ArrayList<Part>()
        fun walk(p: Part) {
            if (p.isMimeType("multipart/*")) {
                // A multipart whose content does not parse as a Multipart contributes no parts.
                val mp = p.content as? Multipart ?: return
                for (i in 0 until mp.count) walk(mp.getBodyPart(i))
            } else {
                // Only leaf parts are collected. Multipart containers never appear in the result.
                result.add(p)
            }
        }
        walk(part)
        return result
    }

    private fun isAttachment(part: Part): Boolean {
        val disposition = runCatching { part.disposition }.getOrNull()
        if (disposition?.equals(Part.ATTACHMENT, ignoreCase = true) == true) return true
        // Some senders omit Content-Disposition but still name the part — treat a named,
        // non-body part as an attachment.
        val named = runCatching { part.fileName }.getOrNull() != null
        // A named text/plain or text/html part counts as an attachment only when its disposition
        // says so explicitly.
        return named && !part.isMimeType("text/plain") && !part.isMimeType("text/html")
    }

    private fun structureHasAttachments(message: Message): Boolean =
        collectParts(message).any(::isAttachment)

    /** Reads a part into memory but stops after [cap] bytes, so an enormous part can't
     *  exhaust the heap. Attachments use [readCappedStrict], which refuses an over-cap read
     *  instead of truncating it. */
    private fun readCapped(input: InputStream, cap: Int): ByteArray {
        // The buffer is allocated at full size before reading, so each call reserves [cap] bytes
        // of heap at once.
        val out = ByteArray(cap)
        var read = 0
        while (read < cap) {
            val n = input.read(out, read, cap - read)
            if (n < 0) break
            read += n
        }
        // A stream shorter than [cap] gives a copy of exactly the bytes read.
        return out.copyOf(read)
    }

    /** Like [readCapped] but FAILS on an over-cap part instead of truncating it. For attachments
     *  (download + opening a draft), where a silently-short byte array would be a wrong file. */
    private fun readCappedStrict(input: InputStream, cap: Int): ByteArray {
        // One extra byte is read so the two cases can be told apart. A part of exactly [cap] bytes
        // passes, and a part of cap + 1 bytes fails.
        val bytes = readCapped(input, cap + 1)
        if (bytes.size > cap) {
            throw IllegalStateException(
                "That attachment is larger than the 25 MB limit, so it can't be loaded whole."
            )
        }
        return bytes
    }

    private fun formatAddresses(addresses: Array<Address>?): String =
        addresses?.joinToString(", ") { it.toString() }.orEmpty()

    private fun formatDate(date: Date?): String =
        if (date == null) "" else SimpleDateFormat("EEE, MMM d, yyyy h:mm a", Locale.US).format(date)

    companion object {
        private const val MAX_ATTACHMENT_BYTES = 25 * 1024 * 1024  // per-part cap for attachments
        private const val MAX_INLINE_IMAGE_BYTES = 5 * 1024 * 1024  // per inline image
        private const val MAX_INLINE_TOTAL_BYTES = 10 * 1024 * 1024  // all inline images of a message
        private const val MAX_ATTEMPTS = 3
    }

    /** Finds the IMAP section index of [target] within [root] (1-based, joined by `.`). */
    private fun partIndexOf(root: Part, target: Part): String {
        fun walk(p: Part, prefix: String): String? {
            if (p === target) return prefix
            if (p.isMimeType("multipart/*")) {
                val mp = p.content as? Multipart ?: return null
                for (i in 0 until mp.count) {
                    // The root's direct children are "1", "2", and so on. A nested part is
                    // numbered like "2.1", meaning the first part of the second part.
                    val sub = if (prefix.isEmpty()) "${i + 1}" else "$prefix.${i + 1}"
                    walk(mp.getBodyPart(i), sub)?.let { return it }
                }
            }
            return null
        }
        // A single-part root is section "1". A part that is not found also gives "1".
        return walk(root, if (root.isMimeType("multipart/*")) "" else "1") ?: "1"
    }

    /** Resolves a MIME part of [root] from its IMAP section index (inverse of [partIndexOf]). */
    private fun findPartByIndex(root: Part, index: String): Part? {
        // This mirrors partIndexOf, which numbers a single-part root as "1".
        if (index == "1" && !root.isMimeType("multipart/*")) return root
        var current: Part = root
        for (segment in index.split('.')) {
            val idx = segment.toIntOrNull() ?: return null
            if (!current.isMimeType("multipart/*")) return null
            val mp = current.content as? Multipart ?: return null
            // Segments are 1-based. Zero, negative and out-of-range values return null instead of
            // throwing.
            if (idx < 1 || idx > mp.count) return null
            current = mp.getBodyPart(idx - 1)
        }
        return current
    }

    /**
     * Lists summaries for [folderName]. A cached listing of the same folder,
     * limit and UIDVALIDITY is refreshed incrementally unless [forceRefresh]
     * is set; otherwise the newest page is loaded.
     */
    suspend fun listMessages(
        username: String,
        password: String,
        folderName: String,
        forceRefresh: Boolean,
        limit: Int,
    ): List<MailSummary> = withContext(Dispatchers.IO) {
        withStore(username, password) { store ->
            val folder = store.getFolder(folderName)
            folder.open(Folder.READ_ONLY)
            try {
                val uidFolder = folder as UIDFolder
                // The UIDVALIDITY check is needed because a changed value means cached UIDs may
                // name different messages. The -1 sentinel never matches because it is rejected
                // first.
                val reusable = !forceRefresh && cachedFolder == folderName &&
                    cachedSummaries.isNotEmpty() && listLimit == limit &&
                    listValidity >= 0L && listValidity == uidFolder.uidValidity
                if (reusable) refreshPageIncrementally(folder, uidFolder, folderName, limit)
                else loadNewestPage(folder, uidFolder, folderName, limit)
            } finally {
                folder.close(false)
            }
        }
    }

    /**
     * Builds and SMTP-sends the outgoing [ComposeModel], then files a copy in
     * the Sent folder and invalidates the cached listing. A failure filing the
     * copy after a successful send is reported as such.
     */
    suspend fun send(
        fromFolder: String,
        username: String,
        model: ComposeModel,
        password: String,
    ) = withContext(Dispatchers.IO) {
        val identity = MailRules.identityForFolder(fromFolder, username)
        val message = buildMessage(username, identity, model)

        // SMTP submission.
        val transport = smtpSession().getTransport("smtp")
        try {
            transport.connect(config.host, config.smtpPort, username, password)
            transport.sendMessage(message, message.allRecipients)
        } finally {
            // Close errors are swallowed so they neither mask a send failure nor fail a delivered
            // message.
            runCatching { transport.close() }
        }

        // File the sent message in Sent as seen.
        val copyOutcome = runCatching {
            withStore(username, password) { store ->
                val sent = store.getFolder(MailRules.sentTarget())
                if (!sent.exists()) sent.create(Folder.HOLDS_MESSAGES)
                // Set on the message before appending so the filed copy arrives already read.
                message.setFlag(Flags.Flag.SEEN, true)
                sent.appendMessages(arrayOf<Message>(message))
            }
        }
        // At this point the message has already been delivered. The distinct error lets callers
        // avoid resending it.
        copyOutcome.exceptionOrNull()?.let { saved ->
            throw IllegalStateException(
                "Your message was sent, but the copy could not be filed in Sent: " +
                    saved.message,
            )
        }

        // Only reached when both the send and the Sent copy succeeded.
        invalidateCache()
    }
}
