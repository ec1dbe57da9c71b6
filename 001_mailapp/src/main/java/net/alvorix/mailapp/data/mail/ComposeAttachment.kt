/*
 * Holds one attachment's file name, MIME type and raw bytes, with equality and hashing based on
 * the byte content.
 */
package net.alvorix.mailapp.data.mail

data class ComposeAttachment(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
) {
    /**
     * A data class compares arrays by reference, so contentEquals is needed to compare the bytes
     * element by element.
     */
    override fun equals(other: Any?): Boolean =
        other is ComposeAttachment &&
            fileName == other.fileName &&
            mimeType == other.mimeType &&
            bytes.contentEquals(other.bytes)

    override fun hashCode(): Int =
        31 * (31 * fileName.hashCode() + mimeType.hashCode()) + bytes.contentHashCode()
}
