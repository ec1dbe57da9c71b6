package net.alvorix.mailapp.data.mail

/**
 * Pure signature-composition rules. No I/O, no shared state.
 */
object SignatureText {

    /**
     * The signature block to append to an outgoing body, or empty when there
     * is no (non-blank) signature.
     */
    @JvmStatic
    fun block(signature: String): String =
        if (signature.trim().isEmpty()) "" else "\n\n-- \n${signature.trim()}"

    /** True when the non-blank signature text already appears in [body]. */
    @JvmStatic
    private fun alreadySigned(body: String, signature: String): Boolean =
        signature.trim().isNotEmpty() && body.contains(signature.trim())

    /**
     * A fresh message: append the signature below the typed body unless it is
     * already there. A blank signature leaves the body untouched.
     */
    fun forNew(body: String, signature: String): String {
        // Prevents a second copy when the body already contains the trimmed signature. A blank
        // signature makes block() return "", so the body is unchanged.
        if (alreadySigned(body, signature)) return body
        return body + block(signature)
    }

    /**
     * A reply/forward: insert the signature BETWEEN the user's new text and the
     * quoted original. The quote is recognised by its "Original message"
     * header line. With no quote present, append like a fresh message.
     */
    fun forReply(body: String, signature: String): String {
        // Only the text above the quote counts, so a signature inside the quoted original is no
        // reason to leave the reply unsigned.
        if (alreadySigned(body.substringBefore("\n\n----- Original message -----"), signature)) return body
        // The first occurrence is treated as the quote. Splitting before its leading blank line
        // keeps the quote separated from the inserted signature.
        val quoteAt = body.indexOf("\n\n----- Original message -----")
        return if (quoteAt >= 0) {
            body.substring(0, quoteAt) + block(signature) + body.substring(quoteAt)
        } else {
            body + block(signature)
        }
    }
}
