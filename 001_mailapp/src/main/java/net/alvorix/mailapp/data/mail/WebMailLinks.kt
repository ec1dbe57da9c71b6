package net.alvorix.mailapp.data.mail

/**
 * Decides whether a hyperlink from a message may be handed off to a browser
 * or deep-link handler.
 *
 * Only `http`/`https`/`mailto` URLs are handed off. Every other scheme
 * (content://, file://, javascript:, data:, tel:, sms:, ...) is refused.
 */
object WebMailLinks {

    @JvmStatic
    fun isHandOff(url: String): Boolean {
        // Case and surrounding spaces are ignored, and "http:" without "//" is refused.
        val u = url.trim().lowercase()
        return u.startsWith("http://") ||
            u.startsWith("https://") ||
            u.startsWith("mailto:")
    }
}
