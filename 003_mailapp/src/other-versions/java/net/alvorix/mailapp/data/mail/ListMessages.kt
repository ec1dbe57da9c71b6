package net.alvorix.mailapp.data.mail

import jakarta.mail.FetchProfile
import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.Store
import jakarta.mail.UIDFolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lists the most recent messages in [folderName], newest first. Returns the cached summaries when
 * [forceRefresh] is false and the cache holds a non-empty list for the same folder. Otherwise uses
 * a single folder session and a single batch FETCH for all envelopes/flags/structure; the body
 * snippet is peeked per message only when [snippets] is true. Caches summaries and, for INBOX,
 * records the UID validity/highest UID.
 */
internal suspend fun MailService.listMessages(
    forceRefresh: Boolean,
    folderName: String,
    username: String,
    password: String,
    limit: Int,
    snippets: Boolean
): List<MailSummary> = withContext(Dispatchers.IO) {
    // An empty cached list never counts as a hit, so empty folders are always fetched again.
    if (!forceRefresh && cachedFolder == folderName && cachedSummaries.isNotEmpty()) {
        return@withContext cachedSummaries
    }
    withStore(username, password) { store -> fetchSummaries(store, folderName, limit, snippets) }
}

private fun MailService.fetchSummaries(
    store: Store,
    folderName: String,
    limit: Int,
    snippets: Boolean
): List<MailSummary> {
    val folder = store.getFolder(folderName)
    folder.open(Folder.READ_ONLY)
    try {
        val total = folder.messageCount
        if (total == 0) {
            // A saved list of this folder no longer holds, so it is dropped.
            if (cachedFolder == folderName) cachedSummaries = emptyList()
            if (folderName.equals("INBOX", ignoreCase = true)) {
                // An empty INBOX still records its UID validity, with 0 as the highest UID, so
                // later comparisons have a baseline.
                lastInboxValidity = (folder as UIDFolder).uidValidity
                lastInboxMaxUid = 0L
            }
            return emptyList()
        }
        // Takes the last limit sequence numbers, e.g. total 120 and limit 50 gives 71..120; when
        // limit exceeds total, start is clamped to 1.
        val start = maxOf(1, total - limit + 1)
        val messages = folder.getMessages(start, total)
        // One batch FETCH for envelopes, flags and structure of every message at once. The snippet
        // body fetch below is still per-message but only runs when [snippets] is requested.
        val fp = FetchProfile()
        fp.add(FetchProfile.Item.ENVELOPE)
        fp.add(FetchProfile.Item.FLAGS)
        fp.add(FetchProfile.Item.CONTENT_INFO)
        // Also batch the threading headers.
        fp.add("Message-ID")
        fp.add("In-Reply-To")
        fp.add("References")
        folder.fetch(messages, fp)
        val ufolder = folder as UIDFolder
        // Reversed so the highest sequence number comes first; IMAP UIDs ascend with sequence
        // numbers, so the first summary holds the highest UID used below.
        val summaries = messages.reversed().map { msg ->
            val uid = ufolder.getUID(msg)
            val subject = msg.subject ?: "(no subject)"
            val from = formatAddresses(msg.from)
            val to = formatAddresses(msg.allRecipients)
            val date = formatDate(msg.receivedDate ?: msg.sentDate)
            val unread = !msg.isSet(Flags.Flag.SEEN)
            // Per-message failures fall back to defaults, so one bad message doesn't fail the
            // whole list.
            val snippet = if (snippets) runCatching { peekSnippet(msg) }.getOrDefault("") else ""
            val flagged = msg.isSet(Flags.Flag.FLAGGED)
            val hasAtt = runCatching { structureHasAttachments(msg) }.getOrDefault(false)
            val messageId = runCatching { msg.getHeader("Message-ID")?.firstOrNull() }.getOrNull()
            val inReplyTo = runCatching { msg.getHeader("In-Reply-To")?.firstOrNull() }.getOrNull()
            val references = runCatching { msg.getHeader("References")?.firstOrNull() }.getOrNull()
            MailSummary(
                uid = uid,
                subject = subject,
                from = from,
                to = to,
                date = date,
                unread = unread,
                snippet = snippet,
                flagged = flagged,
                hasAttachments = hasAtt,
                folder = folderName,
                messageId = messageId,
                inReplyTo = inReplyTo,
                references = references
            )
        }
        // The cache is replaced only here, so an early return for an empty folder leaves the
        // previous cache as it was.
        cachedFolder = folderName
        cachedSummaries = summaries
        if (folderName.equals("INBOX", ignoreCase = true)) {
            lastInboxValidity = ufolder.uidValidity
            lastInboxMaxUid = summaries.firstOrNull()?.uid ?: 0L
        }
        return summaries
    } finally {
        folder.close(false)
    }
}
