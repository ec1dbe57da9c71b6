/*
 * Turns sanitized HTML into a flat list of HtmlBlock values that the UI can draw. One Parser walks
 * the string once with a shared cursor, and its block loop hands each block-level tag to a helper
 * that reads tokens up to that tag's closer. Inline content in every helper goes through an
 * InlineSink, which tracks open style tags, collapses whitespace and produces one AnnotatedString
 * with link annotations. All helpers pull from the same token stream, so a nested call advances
 * the caller's position, and the caller resumes right after the closer where the helper stopped.
 * Unknown tags add no structure, but their text still flows into the surrounding content.
 */
package net.alvorix.mailapp.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import net.alvorix.mailapp.data.mail.MailText
import net.alvorix.mailapp.ui.theme.sentinelGreen

/**
 * Converts already sanitized HTML mail bodies into simple Compose blocks
 * (paragraphs, headings, quotes, lists, tables, images, rules).
 *
 * The parser is tolerant rather than strict: tags it does not know are ignored,
 * and an unterminated tag degrades to plain text instead of throwing.
 */
internal object HtmlBlocks {
    /**
     * Starts at offset 0 with no stop tags, so the whole input becomes one list of blocks; each
     * call builds a fresh Parser, so results do not depend on earlier calls.
     */
    fun parse(sanitizedHtml: String): List<HtmlBlock> = Parser(sanitizedHtml).parseBlocks(stopAt = emptySet())

    private class Parser(private val html: String) {
        // Read cursor into html, shared by every method below; each token read moves it past what
        // was consumed, and it never moves back.
        private var pos = 0

        // A token is either a run of text between tags or a tag with a lowercase name, a closing
        // flag and entity-decoded attributes.
        private sealed interface Tok {
            data class Text(val value: String) : Tok
            data class Tag(val name: String, val closing: Boolean, val attrs: Map<String, String>) : Tok
        }

        // Returns the next token, or null once the input is exhausted. Markup that
        // cannot be read as a named tag is silently skipped rather than surfaced.
        private fun next(): Tok? {
            // Loops only to skip ignored or unreadable markup; every other path returns a token,
            // and text before the next '<' is returned before that tag is scanned.
            while (pos < html.length) {
                val lt = html.indexOf('<', pos)
                if (lt < 0) {
                    val rest = html.substring(pos)
                    pos = html.length
                    return Tok.Text(rest)
                }
                if (lt > pos) {
                    val text = html.substring(pos, lt)
                    pos = lt
                    return Tok.Text(text)
                }

                // Scans for the '>' that ends the tag while ignoring any inside quoted attribute
                // values; for `<a title="1>2">` the first '>' lies inside quotes, so end is the
                // second one.
                var quote: Char? = null
                var end = -1
                for (i in lt + 1 until html.length) {
                    val c = html[i]
                    if (quote != null) {
                        if (c == quote) quote = null
                    } else when (c) {
                        '"', '\'' -> quote = c
                        '>' -> {
                            end = i
                            break
                        }
                    }
                }

                // With no closing '>', the rest of the input, starting with the '<' itself, is
                // returned as text and pos jumps to the end, so the following call returns null.
                if (end < 0) {
                    val rest = html.substring(pos)
                    pos = html.length
                    return Tok.Text(rest)
                }

                val raw = html.substring(lt + 1, end).trim()
                pos = end + 1
                // Comments, doctypes and processing instructions carry nothing this
                // reader renders; skipping them here avoids leaking raw markup into
                // the output.
                if (raw.isEmpty() || raw.startsWith("!") || raw.startsWith("?")) continue

                // Example: `<BR/>` gives raw "BR/", not closing, body "BR" and name "br"; `</P >`
                // gives raw "/P", closing, name "p". A trailing slash is stripped only from
                // opening tags.
                val closing = raw.startsWith("/")
                val body = (if (closing) raw.substring(1) else raw.removeSuffix("/")).trim()
                val name = body.takeWhile { it.isLetterOrDigit() }.lowercase()
                // A '<' followed by no letter or digit, such as `<->`, is consumed and dropped.
                if (name.isEmpty()) continue
                val attrs = parseAttrs(body)
                return Tok.Tag(name, closing, attrs)
            }
            return null
        }

        // Reads key/value pairs from whatever follows the tag name; a repeated key overwrites the
        // earlier value but keeps the map position of its first appearance.
        private fun parseAttrs(body: String): Map<String, String> {
            val attrs = LinkedHashMap<String, String>()
            val remainder = body.dropWhile { it.isLetterOrDigit() }
            REGEX_ATTR.findAll(remainder).forEach { match ->
                val key = match.groupValues[1].lowercase()
                // A bare attribute such as `nowrap` has no match for the second group, so its
                // value is an empty string.
                var value = match.groupValues.getOrElse(2) { "" }
                // Quotes are stripped only when both ends match. Entities are decoded after
                // unquoting, so `&quot;` inside a value survives as a literal quote.
                if (value.length >= 2 &&
                    ((value.first() == '"' && value.last() == '"') ||
                        (value.first() == '\'' && value.last() == '\''))
                ) {
                    value = value.substring(1, value.length - 1)
                }
                attrs[key] = MailText.decodeEntities(value)
            }
            return attrs
        }

        // Runs until `stopAt` is seen as a closing tag, or end of input. Top-level
        // (the empty-set stop) never matches a closing tag, so it always runs to EOF.
        fun parseBlocks(stopAt: Set<String>): List<HtmlBlock> {
            val blocks = mutableListOf<HtmlBlock>()
            // Collects loose inline text between block tags; it is replaced after each flush, so
            // open styles and whitespace state never carry from one paragraph into the next.
            var sink = InlineSink()

            // Pending loose text becomes a Paragraph only when it has non-blank content, so
            // whitespace between block tags produces nothing.
            fun flushInline() {
                val pending = sink.finish()
                if (pending.text.isNotBlank()) blocks.add(HtmlBlock.Paragraph(pending))
                sink = InlineSink()
            }

            loop@ while (true) {
                val tok = next()
                if (tok == null) {
                    flushInline()
                    break
                }
                // Source newlines count as plain whitespace, so text tokens have them replaced by
                // spaces; only `<br>` and block boundaries produce real line breaks.
                when (tok) {
                    is Tok.Text -> sink.text(tok.value.replace('\n', ' '))
                    is Tok.Tag -> {
                        if (tok.closing) {
                            // Only a closer in stopAt ends this level; in a blockquote call that
                            // is `</blockquote>`, after which the caller flattens the collected
                            // blocks into one quote.
                            if (tok.name in stopAt) {
                                flushInline()
                                break@loop
                            }
                            // Any other closer only ends a matching inline style.
                            sink.closeTag(tok.name)
                            continue
                        }

                        when (tok.name) {
                            "p", "div" -> {
                                // Each block branch flushes loose text first so that text keeps
                                // its place before the block. A p or div body is read up to the
                                // first closer of the same name, so with nested divs the inner
                                // `</div>` ends the run and whatever follows returns to this loop
                                // as loose text.
                                flushInline()
                                val paragraph = collectInline(stopAt = setOf(tok.name))
                                if (paragraph.text.isNotBlank()) blocks.add(HtmlBlock.Paragraph(paragraph))
                            }
                            "br" -> sink.text("\n")
                            "h1", "h2", "h3", "h4", "h5", "h6" -> {
                                flushInline()
                                val heading = collectInline(stopAt = setOf(tok.name))
                                if (heading.text.isNotBlank()) {
                                    // For example, "h3" gives level 3.
                                    val level = tok.name.removePrefix("h").toIntOrNull() ?: 2
                                    blocks.add(HtmlBlock.Heading(level, heading))
                                }
                            }
                            "blockquote" -> {
                                flushInline()
                                // collectBlocksAsInline re-enters parseBlocks, so a nested
                                // blockquote opens its own level and consumes its own closer
                                // before the outer one is reached.
                                val quote = collectBlocksAsInline(stopAt = setOf("blockquote"))
                                if (quote.text.isNotBlank()) blocks.add(HtmlBlock.Quote(quote))
                            }
                            "ul", "ol" -> {
                                flushInline()
                                // Ordered lists are only flagged here, and items carry no numbers;
                                // a list whose items are all blank adds no block.
                                val listBlock = HtmlBlock.ListBlock(
                                    ordered = tok.name == "ol",
                                    items = collectListItems(stopAt = tok.name),
                                )
                                if (listBlock.items.isNotEmpty()) blocks.add(listBlock)
                            }
                            "table" -> {
                                flushInline()
                                // collectTable drops rows with no cells, and a table with no rows
                                // at all adds nothing.
                                val rows = collectTable(stopAt = "table")
                                if (rows.isNotEmpty()) blocks.add(HtmlBlock.TableBlock(rows))
                            }
                            "img" -> {
                                flushInline()
                                // An image without a non-empty src adds no block; alt defaults to
                                // empty.
                                val src = tok.attrs["src"].orEmpty()
                                if (src.isNotEmpty()) {
                                    blocks.add(HtmlBlock.ImageBlock(src = src, alt = tok.attrs["alt"].orEmpty()))
                                }
                            }
                            "hr" -> {
                                flushInline()
                                blocks.add(HtmlBlock.Rule)
                            }
                            "pre" -> {
                                flushInline()
                                // Pre content keeps its inner newlines. Only leading and trailing
                                // newline characters are trimmed, so indentation on the first line
                                // stays intact.
                                val raw = collectRawText(stopAt = "pre")
                                if (raw.isNotBlank()) blocks.add(HtmlBlock.Pre(raw.trim('\n')))
                            }
                            else -> sink.openTag(tok.name, tok.attrs)
                        }
                    }
                }
            }
            return blocks
        }

        // Collects inline content up to a closing tag in `stopAt` (or end of input)
        // as a single AnnotatedString.
        private fun collectInline(stopAt: Set<String>): AnnotatedString {
            val sink = InlineSink()
            // Closers inside a nested table belong to it, so they do not end this run.
            var nestedTables = 0
            while (true) {
                val tok = next() ?: break
                when (tok) {
                    is Tok.Text -> sink.text(tok.value.replace('\n', ' '))
                    is Tok.Tag -> {
                        if (tok.closing) {
                            // Closers inside a nested table only lower the depth or pop style
                            // frames. For a cell `<td>a<table><tr><td>b</td></tr></table>c</td>`,
                            // the inner `</td>` is skipped at depth 1, `</table>` drops the depth
                            // to 0, and the final `</td>` ends the run, giving `a`, a line break,
                            // then `bc`.
                            if (tok.name == "table" && nestedTables > 0) nestedTables -= 1
                            else if (tok.name in stopAt && nestedTables == 0) break
                            sink.closeTag(tok.name)
                            continue
                        }
                        if (tok.name == "table") nestedTables += 1
                        when (tok.name) {
                            "br" -> sink.text("\n")
                            "img" -> {
                                val alt = tok.attrs["alt"].orEmpty()
                                // Inside inline text an image becomes its alt text in square
                                // brackets, so alt `logo` gives `[logo]`; an image without alt
                                // text leaves nothing.
                                if (alt.isNotBlank()) sink.text("[$alt]")
                            }
                            // A nested block tag inside inline collection is treated
                            // as a line break rather than as a block of its own.
                            in BLOCK_TAGS -> sink.text("\n")
                            else -> sink.openTag(tok.name, tok.attrs)
                        }
                    }
                }
            }
            return sink.finish()
        }

        // Used for `blockquote` bodies: collect nested blocks first, then flatten
        // them to a single AnnotatedString (blocks separated by a blank line) so the
        // caller renders it as one inline span.
        private fun collectBlocksAsInline(stopAt: Set<String>): AnnotatedString {
            // Reading stops at the closer or at end of input; nested styles survive because each
            // block's AnnotatedString is appended as it is.
            val nested = parseBlocks(stopAt)
            return buildAnnotatedString {
                nested.forEachIndexed { index, block ->
                    if (index > 0) append("\n\n")
                    when (block) {
                        is HtmlBlock.Paragraph -> append(block.text)
                        is HtmlBlock.Heading -> append(block.text)
                        is HtmlBlock.Quote -> append(block.text)
                        is HtmlBlock.Pre -> append(block.text)
                        is HtmlBlock.ListBlock -> {
                            // List items become bullet lines, so items `a` and `b` give `• a`, a
                            // newline, then `• b`; tables become one line per row with cells
                            // joined by two spaces, and a rule becomes an em dash.
                            block.items.forEachIndexed { i, item ->
                                if (i > 0) append("\n")
                                append("• ")
                                append(item)
                            }
                        }
                        is HtmlBlock.ImageBlock -> if (block.alt.isNotBlank()) append("[${block.alt}]")
                        is HtmlBlock.TableBlock -> block.rows.forEachIndexed { i, row ->
                            if (i > 0) append("\n")
                            append(row.joinToString("  ") { it.text })
                        }
                        HtmlBlock.Rule -> append("—")
                    }
                }
            }
        }

        // For `<pre>`: keep whitespace/newlines verbatim, only `br` and entities are
        // interpreted rather than collecting styled inline content.
        private fun collectRawText(stopAt: String): String {
            // Each text token has its entities decoded on its own; tags other than `br`, including
            // style tags, have no effect, so pre content comes out unstyled.
            val out = StringBuilder()
            while (true) {
                val tok = next() ?: break
                when (tok) {
                    is Tok.Text -> out.append(MailText.decodeEntities(tok.value))
                    is Tok.Tag -> {
                        if (tok.closing && tok.name == stopAt) break
                        if (!tok.closing && tok.name == "br") out.append("\n")
                    }
                }
            }
            return out.toString()
        }

        private fun collectListItems(stopAt: String): List<AnnotatedString> {
            // Only an opening `li` starts an item; text and other tags between items are read and
            // discarded, and items with blank text are left out.
            val items = mutableListOf<AnnotatedString>()
            while (true) {
                val tok = next() ?: break
                if (tok is Tok.Tag && tok.closing && tok.name == stopAt) break
                if (tok is Tok.Tag && !tok.closing && tok.name == "li") {
                    val item = collectInline(stopAt = setOf("li"))
                    if (item.text.isNotBlank()) items.add(item)
                }
            }
            return items
        }

        private fun collectTable(stopAt: String): List<List<AnnotatedString>> {
            val rows = mutableListOf<List<AnnotatedString>>()
            // Stays null until a `tr` or a first cell appears; a cell outside any row starts a row
            // lazily.
            var currentRow: MutableList<AnnotatedString>? = null

            fun flushRow() {
                // Rows with no cells are dropped, but blank cells are kept, so cell positions
                // within a row are preserved.
                currentRow?.let { if (it.isNotEmpty()) rows.add(it) }
                currentRow = null
            }

            while (true) {
                val tok = next()
                if (tok == null) {
                    flushRow()
                    break
                }
                // Text between cells, such as whitespace between tags, is ignored; only tags drive
                // the table structure.
                if (tok !is Tok.Tag) continue
                when {
                    tok.closing && tok.name == stopAt -> {
                        flushRow()
                        break
                    }
                    !tok.closing && tok.name == "tr" -> {
                        flushRow()
                        currentRow = mutableListOf()
                    }
                    tok.closing && tok.name == "tr" -> flushRow()
                    !tok.closing && (tok.name == "td" || tok.name == "th") -> {
                        // A cell ends at the first `</td>` or `</th>` outside a nested table,
                        // whichever of the two opened it.
                        val cell = collectInline(stopAt = setOf("td", "th"))
                        (currentRow ?: mutableListOf<AnnotatedString>().also { currentRow = it }).add(cell)
                    }
                }
            }
            return rows
        }
    }

    // Accumulates styled text for a single inline run, tracking the open tag stack
    // (and any link `href`) so nested spans apply correctly, then emits one
    // AnnotatedString. Whitespace is collapsed the way an HTML renderer would: runs
    // of spaces become one space, and a space immediately after a `<br>`/line break
    // or at the very start/end of a run is dropped.
    private class InlineSink {
        /**
         * One entry per open inline tag; only `a` frames carry a link target.
         */
        private data class Frame(val tag: String, val href: String? = null)

        private val segments = mutableListOf<Seg>()
        private val stack = mutableListOf<Frame>()

        /**
         * A space is held back rather than written, so it appears only when visible text follows.
         * It keeps the style and link in force when the first whitespace was seen, so in `a
         * <b>b</b>` the space stays plain rather than bold.
         */
        private var pendingSpace = false
        private var pendingSpaceStyle: SpanStyle = SpanStyle()
        private var pendingSpaceHref: String? = null
        /**
         * True at the start of the run and after each line break, where whitespace is dropped
         * entirely.
         */
        private var atLineStart = true

        private data class Seg(val text: String, val style: SpanStyle, val href: String?)

        /**
         * Walks the stack from outermost to innermost and merges each tag's style, so an inner tag
         * wins on a shared property such as text decoration, and the innermost `a` supplies the
         * link. Tags such as span have a frame but add no style.
         */
        private fun styleAndHref(): Pair<SpanStyle, String?> {
            var style = SpanStyle()
            var href: String? = null
            for (frame in stack) {
                style = when (frame.tag) {
                    "strong", "b" -> style.merge(SpanStyle(fontWeight = FontWeight.Bold))
                    "em", "i", "cite" -> style.merge(SpanStyle(fontStyle = FontStyle.Italic))
                    "u", "ins" -> style.merge(SpanStyle(textDecoration = TextDecoration.Underline))
                    "s", "del" -> style.merge(SpanStyle(textDecoration = TextDecoration.LineThrough))
                    "code" -> style.merge(SpanStyle(fontFamily = FontFamily.Monospace))
                    "a" -> {
                        href = frame.href
                        style.merge(SpanStyle(color = sentinelGreen, textDecoration = TextDecoration.Underline))
                    }
                    else -> style
                }
            }
            return style to href
        }

        private fun appendStyledText(chunk: String) {
            val (style, href) = styleAndHref()
            appendSegment(chunk, style, href)
        }

        /**
         * Characters arrive one at a time, so text with the same style and link as the previous
         * segment is appended to it; `<b>ab</b>c` yields two segments, `ab` bold and `c` plain.
         */
        private fun appendSegment(text: String, style: SpanStyle, href: String?) {
            val last = segments.lastOrNull()
            if (last != null && last.style == style && last.href == href) {
                segments[segments.lastIndex] = last.copy(text = last.text + text)
            } else {
                segments.add(Seg(text, style, href))
            }
        }

        fun text(raw: String) {
            // Entities are decoded first, so whitespace produced by decoding is collapsed like
            // literal whitespace.
            val decoded = MailText.decodeEntities(raw)
            for (ch in decoded) {
                when {
                    // A line break is always written and clears any held space, so `a <br> b`
                    // gives `a`, a newline, then `b`, with no spaces around the break.
                    ch == '\n' -> {
                        appendStyledText("\n")
                        atLineStart = true
                        pendingSpace = false
                    }
                    ch.isWhitespace() -> {
                        if (!atLineStart && !pendingSpace) {
                            pendingSpace = true
                            val (style, href) = styleAndHref()
                            pendingSpaceStyle = style
                            pendingSpaceHref = href
                        }
                    }
                    else -> {
                        if (pendingSpace) {
                            appendSegment(" ", pendingSpaceStyle, pendingSpaceHref)
                            pendingSpace = false
                        }
                        appendStyledText(ch.toString())
                        atLineStart = false
                    }
                }
            }
        }

        /**
         * Only the listed tags are pushed; any other name adds no frame, and its closer later
         * finds nothing to pop. An `a` without href gets a frame with a null link, so its text is
         * styled but not annotated.
         */
        fun openTag(tag: String, attrs: Map<String, String>) {
            when (tag) {
                "strong", "b", "em", "i", "u", "s", "ins", "del", "code", "span", "small",
                "sub", "sup", "abbr", "cite" -> stack.add(Frame(tag))
                "a" -> stack.add(Frame(tag, href = attrs["href"]))
                "q" -> {
                    stack.add(Frame(tag))
                    // The opening curly quote goes through text(), so it takes the styles of the
                    // enclosing frames and counts as visible text for whitespace handling.
                    text("“")
                }
            }
        }

        fun closeTag(tag: String) {
            // The closing quote is written before the frame is popped. Popping removes the last
            // matching frame and every frame opened after it, so in `<b><i>x</b>y` the `y` is
            // plain; a closer with no open frame changes nothing.
            if (tag == "q") text("”")
            val index = stack.indexOfLast { it.tag == tag }
            if (index >= 0) {
                while (stack.size > index) stack.removeAt(stack.lastIndex)
            }
        }

        fun finish(): AnnotatedString {
            // Works on a copy, so the sink's own segments are unchanged. Trailing whitespace-only
            // segments are removed and the last remaining one is right-trimmed, which also drops
            // trailing line breaks; a held space at the end is never emitted.
            val segs = segments.toMutableList()
            while (segs.isNotEmpty() && segs.last().text.trimEnd().isEmpty()) segs.removeAt(segs.lastIndex)
            if (segs.isNotEmpty()) {
                val last = segs.last()
                segs[segs.lastIndex] = last.copy(text = last.text.trimEnd())
            }
            return buildAnnotatedString {
                for (seg in segs) {
                    val href = seg.href
                    if (href != null) {
                        // Link segments get a `URL` string annotation covering exactly their text,
                        // so a click handler can look up the target by that tag.
                        pushStringAnnotation("URL", href)
                        withStyle(seg.style) { append(seg.text) }
                        pop()
                    } else if (seg.style == SpanStyle()) {
                        append(seg.text)
                    } else {
                        withStyle(seg.style) { append(seg.text) }
                    }
                }
            }
        }
    }

    /**
     * Used only by collectInline, where any of these opening tags becomes a line break.
     */
    private val BLOCK_TAGS = setOf(
        "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "pre",
        "ul", "ol", "table", "hr",
    )

    /**
     * Captures an attribute name of letters and hyphens and, optionally, a value after `=` that is
     * double-quoted, single-quoted or a bare run without whitespace, quotes or `>`; quoted values
     * keep their quotes here and lose them in parseAttrs.
     */
    private val REGEX_ATTR = Regex("""([a-zA-Z-]+)\s*(?:=\s*("[^"]*"|'[^']*'|[^\s"'>]+))?""")
}
