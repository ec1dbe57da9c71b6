package net.alvorix.mailapp.data.mail

import java.util.Locale

/**
 * Reduces untrusted real-world HTML to a safe, deliberately small subset for
 * display in the reading pane. Sender-authored mail must be treated as hostile.
 *
 * Approach: a small hand-rolled tokenizer walks the input and emits ONLY an
 * allowlisted structure. Anything not allowlisted is dropped. This includes
 * `script`, `style`, `iframe`, `object`, `embed`, `svg`, `form`, `link`,
 * `meta`, `base`, all `on*` handlers, `style` attributes, and link URLs other
 * than `http(s)`/`mailto:`. Image sources are kept only for `http(s)`, `cid:`
 * and `data:image/` URLs.
 *
 * Known, acceptable residual: this is not a full HTML parser. A malformed tag
 * we can't tokenise is emitted as escaped text. The goal is safety, not a
 * faithful mail-layout renderer.
 */
object HtmlSanitizer {
    /** Tags kept. [DROP_WHOLE] tags are removed with their content; other tags are removed but their content kept. */
    private val ALLOWED = setOf(
        "a", "abbr", "b", "blockquote", "br", "caption", "cite", "code", "dd",
        "del", "div", "dl", "dt", "em", "h1", "h2", "h3", "h4", "h5", "h6",
        "hr", "i", "img", "ins", "li", "ol", "p", "pre", "q", "s", "small",
        "span", "strong", "sub", "sup", "table", "tbody", "td", "tfoot", "th",
        "thead", "tr", "u", "ul",
    )

    /** Whole elements dropped INCLUDING their content (never safe to keep). */
    private val DROP_WHOLE = setOf(
        "script", "style", "head", "title", "iframe", "object", "embed", "form",
        "button", "input", "textarea", "select", "option", "link", "meta",
        "base", "svg", "math", "video", "audio", "source", "noscript", "template",
    )

    /**
     * Closing tags for these names are never emitted, and opening tags are rebuilt as self-closing
     * " />".
     */
    private val VOID = setOf("br", "hr", "img") // self-closing, no content

    /**
     * These DROP_WHOLE names have no closing tag (or, like option, one that may be left out), so
     * they never change dropDepth. Counting them would leave dropDepth above zero and hide the rest
     * of the message.
     */
    private val DROP_VOID = setOf("input", "link", "meta", "base", "source", "embed", "option")

    fun sanitize(html: String): String {
        val out = StringBuilder(html.length)
        var i = 0
        val n = html.length
        var dropDepth = 0 // > 0 while inside a DROP_WHOLE element

        while (i < n) {
            val lt = html.indexOf('<', i)
            if (lt < 0) {
                // trailing text
                if (dropDepth == 0) out.append(escapeText(MailText.decodeEntities(html.substring(i))))
                break
            }
            // text before the tag
            if (dropDepth == 0 && lt > i) out.append(escapeText(MailText.decodeEntities(html.substring(i, lt))))

            // Not a '<' !X sequence -> treat the '<' as literal text.
            val after = html.getOrNull(lt + 1)
            // A '<' not followed by a letter, '/', '!' or '?' is kept as text, so "a < b" becomes
            // "a &lt; b".
            if (after == null || (!after.isLetter() && after != '/' && after != '!' && after != '?')) {
                if (dropDepth == 0) out.append("&lt;")
                i = lt + 1
                continue
            }
            // HTML comment — always dropped
            if (html.startsWith("<!--", lt)) {
                val end = html.indexOf("-->", lt + 4)
                // An unterminated comment swallows everything after it.
                i = if (end < 0) n else end + 3
                continue
            }
            // Find the tag end honouring quoted attribute values.
            val gt = findTagEnd(html, lt)
            if (gt < 0) {
                // Unterminated tag — emit as escaped text and stop (can't make
                // sense of the rest without a real parser).
                if (dropDepth == 0) out.append(escapeText(MailText.decodeEntities(html.substring(lt))))
                break
            }
            val rawTag = html.substring(lt + 1, gt).trim()
            i = gt + 1
            // Doctype and processing instructions such as "<!DOCTYPE html>" or "<?xml ?>" are
            // skipped with no output.
            if (rawTag.isEmpty() || rawTag.startsWith("!") || rawTag.startsWith("?")) continue

            val closing = rawTag.startsWith("/")
            val selfClosing = rawTag.endsWith("/")
            val namePart = (if (closing) rawTag.substring(1) else rawTag.removeSuffix("/")).trim()
            // The name stops at the first non-alphanumeric character, so "<IMG/src=x>" yields
            // "img" and the tail is still scanned for attributes.
            val name = namePart.takeWhile { it.isLetterOrDigit() }.lowercase(Locale.ROOT)
            if (name.isEmpty()) continue

            if (name in DROP_WHOLE) {
                if (closing) {
                    // The depth only decreases while it is positive, so a stray closing tag can
                    // never make it negative.
                    if (dropDepth > 0 && name !in DROP_VOID) dropDepth -= 1
                } else if (!selfClosing && name !in DROP_VOID) {
                    dropDepth += 1
                }
                continue
            }
            // Even allowlisted tags are suppressed here, so nothing inside a dropped element leaks
            // out.
            if (dropDepth > 0) {
                // We're inside a dropped element; only track nesting, never emit.
                continue
            }
            if (name !in ALLOWED) continue

            if (closing) {
                // Closing tags are rebuilt from the lowercase name only, so nothing else from the
                // raw closing tag reaches the output.
                if (name !in VOID) out.append("</").append(name).append('>')
                continue
            }

            // Attributes (a loose regex scan is sufficient for a sanitiser whose
            // output we fully rebuild — we never re-emit the raw attribute tail).
            out.append('<').append(name)
            out.append(keptAttributes(name, namePart))
            if (name in VOID) out.append(" />") else out.append('>')
        }
        return out.toString()
    }

    /** Returns the index of the tag-terminating '>' honouring quotes, or -1. */
    private fun findTagEnd(html: String, lt: Int): Int {
        var quote: Char? = null
        for (j in lt + 1 until html.length) {
            val c = html[j]
            if (quote != null) {
                if (c == quote) quote = null
            } else when {
                c == '"' || c == '\'' -> quote = c
                c == '>' -> return j
            }
        }
        return -1
    }

    /** Allowlisted attributes only, values scrubbed for unsafe URLs. */
    private fun keptAttributes(tag: String, namePart: String): String {
        val attrs = mutableMapOf<String, String>()
        val body = namePart.dropWhile { it.isLetterOrDigit() } // drop tag name
        // An attribute without "=" gets an empty value, and unquoted values end at whitespace, a
        // quote or '>'.
        val re = Regex("""([a-zA-Z-]+)\s*(?:=\s*("[^"]*"|'[^']*'|[^\s"'>]+))?""")
        for (m in re.findAll(body)) {
            val key = m.groupValues[1].lowercase(Locale.ROOT)
            var value = m.groupValues.getOrNull(2).orEmpty()
            if (value.length >= 2 && ((value.first() == '"' && value.last() == '"') || (value.first() == '\'' && value.last() == '\''))) {
                value = value.substring(1, value.length - 1)
            }
            // When a key repeats, the last value wins.
            attrs[key] = MailText.decodeEntities(value)
        }
        return buildString {
            when (tag) {
                "a" -> attrs["href"]?.let { href ->
                    val low = href.trim().lowercase(Locale.ROOT)
                    // The scheme check uses the trimmed, lowercased value, but the untouched value
                    // is what gets escaped and emitted.
                    if (low.startsWith("http://") || low.startsWith("https://") || low.startsWith("mailto:")) {
                        append(" href=\"").append(escapeAttr(href)).append('"')
                    }
                }
                "img" -> {
                    attrs["src"]?.let { src ->
                        val low = src.trim().lowercase(Locale.ROOT)
                        if (low.startsWith("http://") || low.startsWith("https://") ||
                            low.startsWith("cid:") || low.startsWith("data:image/")
                        ) {
                            append(" src=\"").append(escapeAttr(src)).append('"')
                        }
                    }
                    attrs["alt"]?.let { append(" alt=\"").append(escapeAttr(it)).append('"') }
                }
                "td", "th" -> listOf("colspan", "rowspan").forEach { key ->
                    attrs[key]?.let {
                        val v = it.toIntOrNull()
                        // Only integer spans from 1 to 50 survive; "0", "abc" or "500" are
                        // dropped.
                        if (v != null && v in 1..50) append(' ').append(key).append("=\"").append(v).append('"')
                    }
                }
            }
        }
    }

    private fun escapeText(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Values are always written inside double quotes, so '"' must be escaped as well.
     */
    private fun escapeAttr(s: String): String = escapeText(s).replace("\"", "&quot;")
}
