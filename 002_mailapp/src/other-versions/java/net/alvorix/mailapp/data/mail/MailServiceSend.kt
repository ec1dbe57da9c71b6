/*
 * Sends a composed message over SMTP and then files a copy in the Sent folder over IMAP, in that
 * order. A failed send throws before any copy is filed. A failed filing throws a message saying
 * the mail was still sent. The service cache is cleared only after both steps succeed.
 */
package net.alvorix.mailapp.data.mail

import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.Store
import jakarta.mail.internet.MimeMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MailService.send(fromFolder: String, username: String, model: ComposeModel, password: String) =
    withContext(Dispatchers.IO) {
        val identity = MailRules.identityForFolder(fromFolder, username)
        val message = buildMessage(username, identity, model)

        val transport = smtpSession().getTransport("smtp")
        try {
            transport.connect(config.host, config.smtpPort, username, password)
            transport.sendMessage(message, message.allRecipients)
        } finally {
            // Errors from close are ignored so they cannot replace an exception from connect or
            // sendMessage.
            runCatching { transport.close() }
        }

        // Append to the Sent folder over IMAP.
        // A failure here must NOT surface as "send failed" — the message already went out.
        val appendError = runCatching {
            withStore(username, password) { store -> appendToSent(message, store) }
        }.exceptionOrNull()
        if (appendError != null) {
            throw IllegalStateException("Your message was sent, but the copy could not be filed in Sent: ${appendError.message}")
        }
        // Skipped when filing in Sent fails, because the throw above comes first.
        invalidateCache()
    }

private fun appendToSent(message: MimeMessage, store: Store) {
    val sent = store.getFolder(MailRules.sentTarget())
    // Creates the Sent folder if it is missing, so the append has a target.
    if (!sent.exists()) sent.create(Folder.HOLDS_MESSAGES)
    // Marks the filed copy as read.
    message.setFlag(Flags.Flag.SEEN, true)
    sent.appendMessages(arrayOf<Message>(message))
}
