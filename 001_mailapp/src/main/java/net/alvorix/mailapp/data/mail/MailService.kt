package net.alvorix.mailapp.data.mail

import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.UIDFolder
import jakarta.mail.search.MessageIDTerm
import java.io.IOException
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * IMAP and SMTP access for the configured account. Listings are cached per
 * folder so that a later listing of the same folder can be refreshed
 * incrementally.
 */
class MailService(private val config: ClientConfig) {

    /** TLS versions the verifying socket factory accepts. */
    private val fetchProtocols = arrayOf("TLSv1.2")

    fun smtpSession(): Session = Session.getInstance(
        Properties().apply {
            put("mail.smtp.host", config.host)
            put("mail.smtp.port", config.smtpPort.toString())
            put("mail.smtp.starttls.enable", "true")
            put("mail.smtp.ssl.protocols", "TLSv1.2")
            put("mail.smtp.ssl.socketFactory", verifyingSocketFactory())
            // With fallback off, a failing verifying factory fails the connection instead of
            // falling back to a default socket.
            put("mail.smtp.ssl.socketFactory.fallback", "false")
            // Values are milliseconds: 3 s to connect, 5 s per read or write.
            put("mail.smtp.connectiontimeout", "3000")
            put("mail.smtp.timeout", "5000")
            put("mail.smtp.writetimeout", "5000")
        },
    )

    /**
     * Builds a socket factory that verifies the server against the configured
     * CA and the host nonce parsed from the account user.
     */
    private fun verifyingSocketFactory(): javax.net.ssl.SSLSocketFactory {
        // A null parse becomes an IOException before any socket is opened.
        val nonce = NBMDHostNonce.parse(config.user)
            ?: throw IOException("The saved account username is not a host nonce certificate-common-name.")
        return try {
            VerifyingSslSocketFactory(
                config.caBytes,
                nonce,
                fetchProtocols,
            )
        } catch (e: IllegalArgumentException) {
            // Rewrapped so a bad CA surfaces as the same IOException type as a bad nonce, keeping
            // the cause.
            throw IOException("The saved mesh CA certificate is unusable.", e)
        }
    }

    // Listing cache.

    internal var cachedFolder: String? = null
    internal var cachedSummaries: List<MailSummary> = emptyList()
    /** The limit the cached listing was loaded with. */
    internal var listLimit: Int? = null
    /** The UIDVALIDITY the cached listing belongs to (-1 unset). */
    internal var listValidity: Long = -1L

    /**
     * The server-side UID of the message with this Message-ID in [folderName]
     * (opened read-only), or null when it cannot be found.
     */
    internal suspend fun findUidByMessageId(
        username: String,
        password: String,
        folderName: String,
        messageId: String,
    ): Long? = withContext(Dispatchers.IO) {
        // Any failure here, including a folder that is not a UIDFolder, yields null instead of
        // throwing.
        runCatching {
            withStore(username, password, registerInstance = true) { store ->
                val folder = store.getFolder(folderName)
                // A missing folder returns null without being opened.
                if (!folder.exists()) return@withStore null
                folder.open(Folder.READ_ONLY)
                try {
                    val hits = folder.search(MessageIDTerm(messageId))
                    val uidFolder = folder as UIDFolder
                    // Only the first match is used when several messages share a Message-ID.
                    hits.firstOrNull()?.let { uidFolder.getUID(it) }
                } finally {
                    folder.close(false)
                }
            }
        }.getOrNull()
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
        withStore(username, password, registerInstance = true) { store ->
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

    /** Searches [folderName] on the server. */
    suspend fun search(
        username: String,
        password: String,
        folderName: String,
        query: String,
        limit: Int,
        filter: SearchFilter,
    ): List<MailSummary> = withContext(Dispatchers.IO) {
        withStore(username, password, registerInstance = true) { store ->
            searchOnFolder(store, folderName, query, limit, filter)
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
