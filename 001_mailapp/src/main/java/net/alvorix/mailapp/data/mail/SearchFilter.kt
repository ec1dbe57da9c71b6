package net.alvorix.mailapp.data.mail

/** Narrows a search to every match, unread, starred or with attachments. */
enum class SearchFilter { ALL, UNREAD, STARRED, ATTACHMENTS }
