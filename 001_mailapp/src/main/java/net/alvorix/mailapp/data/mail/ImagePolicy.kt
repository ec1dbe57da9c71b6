package net.alvorix.mailapp.data.mail

/**
 * Senders whose HTML mail should have remote images loaded automatically. Keyed by
 * bare email address ([MailText.extractAddress]) so a sender saved from one message
 * auto-loads on their next message too, regardless of display-name.
 */
object ImagePolicy {
    fun shouldAutoLoad(fromField: String, alwaysLoadSenders: Set<String>): Boolean {
        // Trimmed and lowercased, so a sender saved with any case or display name matches the same
        // stored entry.
        val sender = MailText.extractAddress(fromField).trim().lowercase()
        return sender.isNotEmpty() && sender in alwaysLoadSenders
    }

    fun remember(alwaysLoadSenders: Set<String>, fromField: String): Set<String> {
        val sender = MailText.extractAddress(fromField).trim().lowercase()
        // A blank address is never stored. The result is a new set and the input is not modified.
        return if (sender.isEmpty()) alwaysLoadSenders else alwaysLoadSenders + sender
    }
}
