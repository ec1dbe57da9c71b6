package net.alvorix.mailapp.data.mail

import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.Store
import jakarta.mail.internet.MimeMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends [model] via SMTP using the identity that pairs with [fromFolder], then files a copy in
 * the Sent folder given by [MailRules.sentTarget]. The "from" address is chosen by
 * [MailRules.identityForFolder].
 *
 * Throws if the SMTP send fails. If filing the Sent copy fails after the send was accepted, an
 * [IllegalStateException] is thrown whose message states that the message was sent but the copy
 * could not be filed. Invalidates the cache once both steps succeed.
 */
internal suspend fun MailService.send(
    fromFolder: String,
    username: String,
    model: ComposeModel,
    password: String
) = withContext(Dispatchers.IO) {
    val identity = MailRules.identityForFolder(fromFolder, username)
    val msg = buildMessage(username, identity, model)
    // SMTP first. This is the only step that can fail the send itself.
    val transport = smtpSession().getTransport("smtp")
    try {
        transport.connect(config.host, config.smtpPort, username, password)
        // allRecipients covers To, Cc and Bcc, so Bcc addresses still receive the message.
        transport.sendMessage(msg, msg.allRecipients)
    } finally {
        // A close failure is ignored so it can't hide the send's own exception or fail a send that
        // was accepted.
        runCatching { transport.close() }
    }
    // The send has succeeded; a filing failure is reported as such rather than as a failed send.
    val filingError = runCatching {
        withStore(username, password) { store -> fileInSent(msg, store) }
    }.exceptionOrNull()
    if (filingError != null) {
        throw IllegalStateException(
            "Your message was sent, but the copy could not be filed in Sent: ${filingError.message}"
        )
    }
    // Reached only when filing succeeded, so a filing error leaves the cache untouched.
    invalidateCache()
}

/** Appends [msg], marked as seen, to the Sent folder, creating that folder if it doesn't exist. */
private fun fileInSent(msg: MimeMessage, store: Store) {
    val target = store.getFolder(MailRules.sentTarget())
    if (!target.exists()) target.create(Folder.HOLDS_MESSAGES)
    // The flag is set after sending, so only the filed copy is marked as seen.
    msg.setFlag(Flags.Flag.SEEN, true)
    target.appendMessages(arrayOf(msg))
}
