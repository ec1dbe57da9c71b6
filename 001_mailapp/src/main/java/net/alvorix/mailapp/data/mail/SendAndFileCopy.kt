package net.alvorix.mailapp.data.mail

import jakarta.mail.Flags
import jakarta.mail.Folder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends over SMTP, then files a copy in the server's Sent folder via IMAP
 * APPEND.
 */
internal suspend fun MailService.sendAndFileCopy(
    fromFolder: String, username: String, model: ComposeModel, password: String,
) = withContext(Dispatchers.IO) {
    // The identity follows the folder being sent from.
    val identity = MailRules.identityForFolder(fromFolder, username)
    val message = buildMessage(username, identity, model)

    val transport = smtpSession().getTransport("smtp")
    try {
        transport.connect(config.host, config.smtpPort, username, password)
        transport.sendMessage(message, message.allRecipients)
    } finally {
        // A close failure is ignored so it can't mask a send error.
        runCatching { transport.close() }
    }

    // The save is its own step: a failed APPEND must fail loudly, never vanish.
    try {
        withStore(username, password) { store ->
            val sent = store.getFolder(MailRules.sentTarget()).also {
                if (!it.exists()) it.create(Folder.HOLDS_MESSAGES)
            }
            // Marked seen before appending so the filed copy doesn't appear unread in Sent.
            message.setFlag(Flags.Flag.SEEN, true)
            sent.appendMessages(arrayOf(message))
        }
    } catch (e: Throwable) {
        // SMTP delivery has already succeeded here, so the error tells the user not to resend.
        throw IllegalStateException("Your message was sent, but the copy could not be filed in Sent: ${e.message}")
    }
    invalidateCache()
}
