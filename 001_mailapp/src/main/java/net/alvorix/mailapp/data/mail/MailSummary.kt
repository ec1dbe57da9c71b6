package net.alvorix.mailapp.data.mail

/**
 * One row of a message list: the envelope fields, flags and threading headers of a message.
 * Only messageId, inReplyTo and references may be null.
 */
data class MailSummary(
    val uid: Long,
    val subject: String,
    val from: String,
    val to: String,
    val dateText: String,
    val unread: Boolean,
    val snippet: String,
    val starred: Boolean,
    val hasAttachments: Boolean,
    val folderName: String,
    val messageId: String? = null,
    val inReplyTo: String? = null,
    val references: String? = null,
)
