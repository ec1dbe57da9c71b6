/*
 * Immutable value holding one message's UID, address and subject headers, plain and optional HTML
 * bodies, read and star flags, and attachments.
 */
package net.alvorix.mailapp.data.mail

data class MailMessage(
    val uid: Long,
    val subject: String,
    val from: String,
    val to: String,
    val cc: String,
    val dateText: String,
    val bodyText: String,
    val htmlBody: String?,
    val unread: Boolean,
    val starred: Boolean,
    val attachments: List<MailAttachment>,
    val messageId: String?,
    val references: String?,
)
