package net.alvorix.mailapp.data.mail

/** A folder reported by IMAP, with its attributes. */
data class ListedFolder(val name: String, val attributes: Set<String>)
