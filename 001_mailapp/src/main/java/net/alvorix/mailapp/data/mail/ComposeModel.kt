package net.alvorix.mailapp.data.mail

/** Everything needed to build and send — or later edit — a message. */
data class ComposeModel(
    val to: String = "",
    val cc: String = "",
    val bcc: String = "",
    val subject: String = "",
    val body: String = "",
    val attachments: List<ComposeAttachment> = emptyList(),
    /** UID of the saved draft this message was loaded from; null for a fresh message. */
    val draftUid: Long? = null,
    /** Threading headers; null when absent. */
    val inReplyTo: String? = null,
    val references: String? = null,
)
