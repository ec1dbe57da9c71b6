/*
 * Immutable value holding one mail folder's name, unread count, sharing flag and attributes.
 */
package net.alvorix.mailapp.data.mail

data class MailFolder(
    val name: String,
    val unreadCount: Int,
    val shared: Boolean,
    val attributes: Set<String>,
)
