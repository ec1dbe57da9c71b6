package net.alvorix.mailapp.data.mail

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
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Properties
import net.alvorix.mailapp.config.MailConfig
import org.eclipse.angus.mail.imap.IMAPFolder

/**
 * Minimal IMAP IDLE helper for new-mail detection. Holds its own read-only
 * INBOX connection, separate from the main session.
 */
class IdleWatcher(private val config: MailConfig) {
    private var store: Store? = null
    private var folder: IMAPFolder? = null

    /** Set by [close], cleared again by [connect]. */
    @Volatile
    private var closed = false

    /** Opens and selects INBOX. Throws on auth/network failure rather than returning null. */
    fun connect(username: String, password: String) {
        // Drops any earlier store and folder first, so calling connect again reconnects instead of
        // leaving the old connection open.
        close()
        // Must come after close(), which sets closed back to true.
        closed = false
        val props = Properties().apply {
            put("mail.imap.connectiontimeout", "10000")
            // `mail.imap.timeout` is the per-command read timeout.
            put("mail.imap.timeout", "30000")
            if (config.tlsRequired) {
                put("mail.imap.ssl.enable", "true")
                put("mail.imap.ssl.socketFactory", MailTls.socketFactory(config))
                put("mail.imap.socketFactory.fallback", "false")
                put("mail.imap.ssl.checkserveridentity", "true")
            } else {
                put("mail.imap.ssl.enable", "false")
            }
        }
        val session = Session.getInstance(props)
        val s = session.getStore("imap")
        s.connect(config.host, config.imapPort, username, password)
        // The store is kept once it connects, so close() ends it even if INBOX then fails to open.
        store = s
        val f = s.getFolder("INBOX") as IMAPFolder
        f.open(Folder.READ_ONLY)
        // The folder is set only after INBOX opens, so a failed connect leaves it null and later
        // calls throw IllegalStateException.
        folder = f
    }

    /** Returns INBOX's `(uidValidity, maxUid)`; `maxUid` is 0 for an empty INBOX. */
    fun inboxState(): Pair<Long, Long> {
        val f = folder ?: throw IllegalStateException("Watcher is not connected.")
        val uf = f as UIDFolder
        val count = f.messageCount
        // Under IMAP, UIDs rise with sequence number, so the last message holds the highest UID.
        // An empty INBOX gives 0, and a later fetch from 0 starts at UID 1.
        val maxUid = if (count == 0) 0L else uf.getUID(f.getMessage(count))
        return Pair(uf.uidValidity, maxUid)
    }

    /**
     * Blocks in IMAP IDLE until the server reports a change to the selected folder.
     * Returning only means "go check for new messages"; callers compare UIDs.
     * Throws on network failure.
     */
    fun idleOnce() {
        val f = folder ?: throw IllegalStateException("Watcher is not connected.")
        f.idle(true)
    }

    /**
     * Fetches summaries for messages with UID strictly greater than [fromUidExclusive]
     * up to [maxUid], keeping only the newest [cap], newest first.
     */
    fun fetchNewSummaries(fromUidExclusive: Long, maxUid: Long, cap: Int): List<MailSummary> {
        val f = folder ?: throw IllegalStateException("Watcher is not connected.")
        val uf = f as UIDFolder
        // For example, fromUidExclusive 40 and maxUid 45 request UIDs 41 to 45.
        val candidates = uf.getMessagesByUID(fromUidExclusive + 1, maxUid)
        if (candidates.isEmpty()) return emptyList()
        // If there are 30 candidates and cap is 25, only the last 25 in returned order are kept.
        val limited = candidates.takeLast(cap).toTypedArray()
        val fp = FetchProfile().apply {
            add(FetchProfile.Item.ENVELOPE)
            add(FetchProfile.Item.FLAGS)
            add(FetchProfile.Item.CONTENT_INFO)
            add("Message-ID")
            add("In-Reply-To")
            add("References")
        }
        // One batched fetch of envelope, flags, structure and the three headers, so the getters in
        // the loop below don't each go back to the server.
        f.fetch(limited, fp)
        // Reversed so the newest message comes first.
        return limited.reversed().map { m ->
            MailSummary(
                uid = uf.getUID(m),
                subject = m.subject ?: "(no subject)",
                from = formatAddresses(m.from),
                to = formatAddresses(m.allRecipients),
                dateText = (m.receivedDate ?: m.sentDate)?.let {
                    // Locale.US keeps day and month names in English whatever the device locale.
                    SimpleDateFormat("EEE, MMM d, yyyy h:mm a", Locale.US).format(it)
                } ?: "",
                unread = !m.isSet(Flags.Flag.SEEN),
                snippet = "",
                starred = m.isSet(Flags.Flag.FLAGGED),
                hasAttachments = runCatching { structureHasAttachments(m) }.getOrDefault(false),
                folderName = "INBOX",
                messageId = runCatching { m.getHeader("Message-ID")?.firstOrNull() }.getOrNull(),
                inReplyTo = runCatching { m.getHeader("In-Reply-To")?.firstOrNull() }.getOrNull(),
                references = runCatching { m.getHeader("References")?.firstOrNull() }.getOrNull(),
            )
        }
    }

    /**
     * True if any part of the message is marked as an attachment, or carries a file
     * name without being a plain-text or HTML body part.
     */
    private fun structureHasAttachments(message: Message): Boolean {
        val parts = mutableListOf<Part>()
        collectParts(parts, message)
        if (parts.isEmpty()) return false
        return parts.any { p ->
            val disposition = runCatching { p.disposition }.getOrNull()
            // A null disposition compares unequal here rather than throwing.
            if (disposition.equals(Part.ATTACHMENT, ignoreCase = true)) return@any true
            val fileName = runCatching { p.fileName }.getOrNull()
            // A named plain-text or HTML part counts as a body, not an attachment.
            fileName != null &&
                !p.isMimeType("text/plain") && !p.isMimeType("text/html")
        }
    }

    private fun formatAddresses(addresses: Array<Address>?): String =
        addresses?.joinToString(", ") { it.toString() } ?: ""

    fun close() {
        closed = true
        val f = folder
        // Fields are cleared before closing, so the watcher reads as disconnected even if a close
        // call fails.
        folder = null
        val s = store
        store = null
        // Failures are swallowed so closing a dead connection never throws. false means no
        // expunge, and the folder closes before its store.
        runCatching { f?.close(false) }
        runCatching { s?.close() }
    }

    private fun collectParts(out: MutableList<Part>, p: Part) {
        out.add(p)
        if (p.isMimeType("multipart/*")) {
            // A multipart whose content isn't a Multipart is kept as one part and not descended
            // into.
            val m = p.content as? Multipart ?: return
            for (i in 0 until m.count) collectParts(out, m.getBodyPart(i))
        }
    }
}
