package net.alvorix.mailapp.data.mail

import java.util.Base64

/**
 * Resolves `cid:` references in an HTML body against a message's embedded image
 * parts. Without this, an email composed as `<img src="cid:abc123">` shows a
 * broken-image icon: the image only exists as a MIME part.
 *
 * Each part is inlined as a `data:` URI.
 *
 * No image is fetched from the network here.
 */
object InlineImages {
    /** A parsed embedded image part: the MIME type and the decoded bytes. */
    class Part(val mimeType: String, val bytes: ByteArray) {
        /**
         * Arrays compare by reference, so equality and hashing go by the byte contents instead.
         */
        override fun equals(other: Any?): Boolean =
            other is Part && mimeType == other.mimeType && bytes.contentEquals(other.bytes)
        override fun hashCode(): Int = 31 * mimeType.hashCode() + bytes.contentHashCode()
        override fun toString(): String = "Part(mimeType=$mimeType, bytes=${bytes.contentToString()})"
    }

    // Captures the Content-ID after `cid:` up to a quote, whitespace or `>`.
    private val CID_REF = Regex("""(?i)cid:([^"'\s>]+)""")

    /**
     * Strips the cid reference down to the Content-ID it points at. A message's
     * Content-ID header usually arrives as `<logo@example.com>`, while the `cid:`
     * URL in the HTML uses the bare `logo@example.com` form, so both sides are
     * normalized to the bare form before they're matched against each other.
     */
    @JvmStatic
    fun normalize(cid: String): String = cid.trim().trim('<', '>')

    /**
     * Rewrites every `cid:` reference in [html] to a data URI holding its resolved
     * [parts] entry. A reference with no matching part is left untouched.
     */
    @JvmStatic
    fun inlineIntoHtml(html: String, parts: Map<String, Part>): String {
        // With no parts, nothing could match, so the HTML is returned unchanged.
        if (parts.isEmpty()) return html
        val norm = parts.mapKeys { normalize(it.key) }
        return CID_REF.replace(html) { match ->
            val part = norm[normalize(match.groupValues[1])]
                ?: return@replace match.value
            // The MIME encoder wraps lines with CRLF. Removing the breaks keeps the data URI a
            // single unbroken attribute value.
            val b64 = Base64.getMimeEncoder().encodeToString(part.bytes).replace("\r", "").replace("\n", "")
            "data:${part.mimeType};base64,$b64"
        }
    }
}
