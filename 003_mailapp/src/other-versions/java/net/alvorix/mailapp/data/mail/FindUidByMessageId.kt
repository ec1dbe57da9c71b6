package net.alvorix.mailapp.data.mail

import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.UIDFolder
import jakarta.mail.search.MessageIDTerm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds a message's IMAP UID in [folderName] from its Message-ID header, or null if it can't
 * be found. Best-effort: uses an IMAP SEARCH term (MessageIDTerm) against the folder and any
 * failure is swallowed and returned as null, never thrown.
 */
internal suspend fun MailService.findUidByMessageId(
    username: String,
    password: String,
    folderName: String,
    messageId: String
): Long? = withContext(Dispatchers.IO) {
    // Any failure, including a folder that won't open or a server without SEARCH support, ends up
    // as null from getOrNull rather than an exception.
    runCatching {
        withStore(username, password) { store ->
            val folder = store.getFolder(folderName)
            if (!folder.exists()) {
                null
            } else {
                folder.open(Folder.READ_ONLY)
                try {
                    // If several messages share the Message-ID, only the first match's UID is
                    // returned; no match returns null out of the store block.
                    val messages: Array<Message> =
                        folder.search(MessageIDTerm(messageId))
                    (folder as UIDFolder).getUID(messages.firstOrNull() ?: return@withStore null)
                } finally {
                    // Passing false closes without expunging, so nothing is deleted.
                    folder.close(false)
                }
            }
        }
    }.getOrNull()
}
