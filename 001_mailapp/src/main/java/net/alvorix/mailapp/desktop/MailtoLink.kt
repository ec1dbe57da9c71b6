package net.alvorix.mailapp.desktop

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import net.alvorix.mailapp.data.mail.ComposeModel

/**
 * Turns a `mailto:…` command-line argument into a prefilled [ComposeModel] for the compose sheet.
 */
object MailtoLink {
    /** Returns a prefilled [ComposeModel] from the first `mailto:` argument, or `null` if none is present. */
    @JvmStatic
    fun firstMailtoArgument(args: Array<String>): ComposeModel? {
        // Only the first mailto argument counts; any later ones are ignored.
        val uri = args.firstOrNull { it.startsWith("mailto:", ignoreCase = true) } ?: return null
        return parseMailto(uri.trim())
    }

    private fun parseMailto(uri: String): ComposeModel? {
        if (!uri.startsWith("mailto:", ignoreCase = true)) return null
        val rest = uri.substring("mailto:".length)
        // Addresses may follow the scheme directly; further fields come from the query string.
        val queryIndex = rest.indexOf('?')
        val primary = if (queryIndex >= 0) rest.substring(0, queryIndex) else rest
        val query = if (queryIndex >= 0) rest.substring(queryIndex + 1) else ""

        val fields = mutableMapOf<String, String>()
        for (pair in query.split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            // Keys are lowercased so To= and to= match. A repeated key keeps its last value, and a
            // key without = maps to an empty string.
            fields[if (eq >= 0) pair.substring(0, eq).lowercase() else pair.lowercase()] =
                decode(if (eq >= 0) pair.substring(eq + 1) else "")
        }

        val to = listOf(decode(primary), fields["to"].orEmpty())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(", ")

        return ComposeModel(
            to = to,
            cc = fields["cc"].orEmpty().trim(),
            bcc = fields["bcc"].orEmpty().trim(),
            subject = fields["subject"].orEmpty(),
            body = fields["body"].orEmpty(),
        )
    }

    /** Percent-decodes the value; `+` is kept literal rather than read as a space. */
    private fun decode(raw: String): String = try {
        URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8.name())
    } catch (_: Throwable) {
        // Malformed escapes such as a lone % make the decoder throw, so the undecoded text is
        // kept.
        raw
    }
}
