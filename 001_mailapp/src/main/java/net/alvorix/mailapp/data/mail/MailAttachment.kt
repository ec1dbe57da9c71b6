package net.alvorix.mailapp.data.mail

/** Metadata for one MIME part that carries an attachment. */
data class MailAttachment(
    val partIndex: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
)
