/*
 * Holds a picked attachment's name, MIME type and bytes, comparing the byte array by content so
 * two copies of the same file count as equal.
 */
package net.alvorix.mailapp.ui

/**
 * A picked outgoing attachment -- raw original bytes plus presentation metadata.
 */
data class PickedAttachment(
    val name: String,
    val mimeType: String,
    val bytes: ByteArray,
) {
    override fun equals(other: Any?): Boolean =
        other is PickedAttachment &&
            name == other.name &&
            mimeType == other.mimeType &&
            bytes.contentEquals(other.bytes)

    /**
     * Uses the same three fields as equals, so instances that are equal also hash equally.
     */
    override fun hashCode(): Int =
        31 * (31 * name.hashCode() + mimeType.hashCode()) + bytes.contentHashCode()
}
