/*
 * Lists the newest messages of one IMAP folder as MailSummary objects, newest first, for the given
 * account. A repeat call for the same folder is answered from the service's cached summaries
 * unless forceRefresh is set. Otherwise the folder is opened read-only and a window of at most
 * limit messages is prefetched in one batch and mapped to summaries. Each successful listing
 * replaces the cache, and an INBOX listing also records the folder's UID validity and highest UID
 * on the service.
 */
package net.alvorix.mailapp.data.mail

import jakarta.mail.FetchProfile
import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.UIDFolder
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MailService.listMessages(
    forceRefresh: Boolean,
    folderName: String,
    username: String,
    password: String,
    limit: Int,
    snippets: Boolean,
): List<MailSummary> = withContext(Dispatchers.IO) {
    // The cache is used only when it holds summaries for this exact folder name; an empty result
    // never reaches the cache, so an empty folder is queried again on every call.
    if (!forceRefresh && cachedFolder == folderName && cachedSummaries.isNotEmpty()) {
        return@withContext cachedSummaries
    }
    withStore(username, password) { store ->
        val folder = store.getFolder(folderName)
        folder.open(Folder.READ_ONLY)
        try {
            val total = folder.messageCount
            // An empty INBOX still records its UID validity, with a maximum UID of 0.
            if (total == 0) {
                if (folderName.equals("INBOX", ignoreCase = true)) {
                    lastInboxValidity = (folder as UIDFolder).uidValidity
                    lastInboxMaxUid = 0L
                }
                return@withStore emptyList()
            }

            // Sequence numbers are 1-based, so with total 120 and limit 50 the window is messages
            // 71 to 120; with limit 200 the start clamps to 1 and all 120 are taken.
            val start = max(1, total - limit + 1)
            val window = folder.getMessages(start, total)
            val profile = FetchProfile().apply {
                add(FetchProfile.Item.ENVELOPE)
                add(FetchProfile.Item.FLAGS)
                add(FetchProfile.Item.CONTENT_INFO)
                add("Message-ID")
                add("In-Reply-To")
                add("References")
            }
            // Prefetches these items for the whole window in one batch rather than one request per
            // message in the loop below.
            folder.fetch(window, profile)

            val uidFolder = folder as UIDFolder
            // Reversed so the highest sequence number, and thus the highest UID, comes first.
            val summaries = window.reversed().map { message ->
                val uid = uidFolder.getUID(message)
                val subject = message.subject ?: "(no subject)"
                val from = formatAddresses(message.from)
                val to = formatAddresses(message.allRecipients)
                val date = formatDate(message.receivedDate ?: message.sentDate)
                val unread = !message.isSet(Flags.Flag.SEEN)
                // Snippet, attachment and header failures fall back to empty, false or null, so
                // one malformed message cannot fail the whole listing.
                val snippet = if (snippets) runCatching { peekSnippet(message) }.getOrDefault("") else ""
                val flagged = message.isSet(Flags.Flag.FLAGGED)
                val hasAttach = runCatching { structureHasAttachments(message) }.getOrDefault(false)
                val messageId = runCatching { message.getHeader("Message-ID")?.firstOrNull() }.getOrNull()
                val inReplyTo = runCatching { message.getHeader("In-Reply-To")?.firstOrNull() }.getOrNull()
                val references = runCatching { message.getHeader("References")?.firstOrNull() }.getOrNull()
                MailSummary(
                    uid = uid,
                    subject = subject,
                    from = from,
                    to = to,
                    date = date,
                    unread = unread,
                    snippet = snippet,
                    flagged = flagged,
                    hasAttachments = hasAttach,
                    folder = folderName,
                    messageId = messageId,
                    inReplyTo = inReplyTo,
                    references = references,
                )
            }
            cachedFolder = folderName
            cachedSummaries = summaries
            if (folderName.equals("INBOX", ignoreCase = true)) {
                lastInboxValidity = uidFolder.uidValidity
                // The first summary holds the highest UID in the window.
                lastInboxMaxUid = summaries.firstOrNull()?.uid ?: 0L
            }
            summaries
        } finally {
            // Runs on both return paths; false leaves deleted messages unexpunged.
            folder.close(false)
        }
    }
}
