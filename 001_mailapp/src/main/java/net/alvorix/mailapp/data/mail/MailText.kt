package net.alvorix.mailapp.data.mail

import java.util.Locale

/**
 * Pure text rules for mail: address fields, subjects, quoting, HTML to text and sizes.
 * No I/O, no shared state.
 */
object MailText {
    /** The quote header that [SignatureText.forReply] looks for. */
    private const val ORIGINAL_HEADER = "\n\n----- Original message -----\n"

    private val NAMED_ENTITIES = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ",
        "copy" to "©", "reg" to "®", "hellip" to "…", "mdash" to "—", "ndash" to "–",
        "lsquo" to "‘", "rsquo" to "’", "ldquo" to "“", "rdquo" to "”", "euro" to "€",
    )

    /** Named, decimal and hex character references decoded; unknown ones are left as they are. */
    fun decodeEntities(s: String): String {
        if ('&' !in s) return s
        return Regex("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z]+);").replace(s) { m ->
            val name = m.groupValues[1]
            val code = when {
                name.startsWith("#x") || name.startsWith("#X") -> name.substring(2).toIntOrNull(16)
                name.startsWith("#") -> name.substring(1).toIntOrNull()
                else -> return@replace NAMED_ENTITIES[name.lowercase(Locale.ROOT)] ?: m.value
            }
            if (code != null && Character.isValidCodePoint(code)) String(Character.toChars(code)) else m.value
        }
    }

    /** Readable plain text of an HTML body: block ends become line breaks, scripts and styles vanish. */
    fun htmlToText(html: String): String {
        val noHidden = html.replace(Regex("(?is)<(script|style|head|title)\\b.*?</\\1\\s*>"), "")
            .replace(Regex("(?s)<!--.*?-->"), "")
        val withBreaks = noHidden
            .replace(Regex("(?i)<br\\s*/?>"), "\n")
            .replace(Regex("(?i)<li\\b[^>]*>"), "\n• ")
            .replace(Regex("(?i)</(p|div|h[1-6]|tr|blockquote|table|ul|ol)\\s*>"), "\n")
            .replace(Regex("(?i)<(p|div|h[1-6]|tr|blockquote|table|hr)\\b[^>]*>"), "\n")
        val text = decodeEntities(withBreaks.replace(Regex("<[^>]*>"), ""))
        return text.lines().joinToString("\n") { it.replace(Regex("[ \\t\\u00A0]+"), " ").trim() }
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }

    /** The bare address of "Name <a@b>" (or of a bare "a@b"). */
    fun extractAddress(formatted: String): String {
        val lt = formatted.lastIndexOf('<')
        val gt = formatted.lastIndexOf('>')
        return if (lt >= 0 && gt > lt) formatted.substring(lt + 1, gt).trim() else formatted.trim().trim('"')
    }

    /**
     * The entries of an address field, split on ',' and ';' outside quotes and angle brackets,
     * trimmed, empty ones dropped. For example, "\"Doe, Ann\" <a@x>; b@y" gives two entries.
     */
    fun parseAddressList(field: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var quoted = false
        var angle = false
        for (ch in field) {
            when {
                ch == '"' -> { quoted = !quoted; cur.append(ch) }
                ch == '<' && !quoted -> { angle = true; cur.append(ch) }
                ch == '>' && !quoted -> { angle = false; cur.append(ch) }
                (ch == ',' || ch == ';') && !quoted && !angle -> { out += cur.toString(); cur.clear() }
                else -> cur.append(ch)
            }
        }
        out += cur.toString()
        return out.map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** True when the entry's address is local@domain, the domain made of dot-separated labels. */
    fun looksLikeAddress(s: String): Boolean =
        Regex("[^\\s@<>\"(),;:]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*").matches(extractAddress(s))

    /** "1.5 MB" style size. */
    fun formatBytes(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024L * 1024 -> String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024))
        else -> String.format(Locale.ROOT, "%.1f GB", bytes / (1024.0 * 1024 * 1024))
    }

    fun formatBytes(bytes: Int): String = formatBytes(bytes.toLong())

    /** "Re: " added once; an existing "Re:" (any case) is kept as is. */
    fun replySubject(s: String): String =
        if (s.trim().startsWith("re:", ignoreCase = true)) s.trim() else "Re: ${s.trim()}"

    /** "Fwd: " added once; an existing "Fwd:" or "Fw:" (any case) is kept as is. */
    fun forwardSubject(s: String): String {
        val t = s.trim()
        return if (t.startsWith("fwd:", ignoreCase = true) || t.startsWith("fw:", ignoreCase = true)) t else "Fwd: $t"
    }

    /** [typed] above the original's header lines and its body, each body line prefixed with "> ". */
    fun quoteForReply(typed: String, original: MailMessage): String =
        typed + ORIGINAL_HEADER + headerLines(original) + "\n" +
            original.bodyText.lines().joinToString("\n") { if (it.isEmpty()) ">" else "> $it" }

    /** [typed] above the original's header lines (with To and Cc) and its unquoted body. */
    fun forwardBody(typed: String, original: MailMessage): String =
        typed + ORIGINAL_HEADER + headerLines(original) +
            "To: ${original.to}\n" + (if (original.cc.isNotBlank()) "Cc: ${original.cc}\n" else "") +
            "\n" + original.bodyText

    private fun headerLines(original: MailMessage): String =
        "From: ${original.from}\nDate: ${original.dateText}\nSubject: ${original.subject}\n"
}
