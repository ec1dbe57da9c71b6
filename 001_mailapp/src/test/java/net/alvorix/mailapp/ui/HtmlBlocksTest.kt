/*
 * Feeds HTML strings to HtmlBlocks.parse and checks the block list it returns. Each block is
 * flattened into a short tagged string by a local text extension, so that a whole document is
 * compared in one assertion. The tests cover how block tags map to blocks, how whitespace
 * collapses, and how quotes, preformatted text, lists, tables and images are handled. They also
 * check the link annotations inside paragraph text and that a malformed tag is kept as plain text.
 */
package net.alvorix.mailapp.ui

import androidx.compose.ui.text.AnnotatedString
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HtmlBlocksTest {
    /**
     * Tags each block by kind, for example h2 for a level-2 heading, ul or ol for lists with items
     * joined by "|", and tables with rows joined by "/" and cells by "|", so the expected lists
     * stay readable.
     */
    private fun HtmlBlock.text(): String = when (this) {
        is HtmlBlock.Heading -> "h$level:${text.text}"
        is HtmlBlock.Paragraph -> "p:${text.text}"
        is HtmlBlock.Quote -> "q:${text.text}"
        is HtmlBlock.Pre -> "pre:$text"
        is HtmlBlock.ListBlock -> (if (ordered) "ol:" else "ul:") + items.joinToString("|") { it.text }
        is HtmlBlock.ImageBlock -> "img:$src:$alt"
        is HtmlBlock.TableBlock -> "table:" + rows.joinToString("/") { r -> r.joinToString("|", transform = AnnotatedString::text) }
        HtmlBlock.Rule -> "hr"
    }

    @Test
    fun `block tags become blocks, loose text becomes paragraphs and whitespace collapses`() {
        val blocks = HtmlBlocks.parse(
            "<!-- c -->Hi  <b>there</b>\n<h2>Title</h2><p>One<br>two &amp; <i>three</i> </p><hr />" +
                "<ul><li>a</li><li> </li><li>b</li></ul><ol><li>x</li></ol>" +
                "<blockquote><p>q1</p><blockquote>q2</blockquote></blockquote><pre>  a\n   b\n</pre>" +
                "<table><tr><th>h</th><td></td></tr><tr><td>c</td></tr></table><img src=\"cid:logo\" alt=\"L\"><img alt=\"none\">",
        )
        // The comment is dropped and the loose text before the heading becomes its own paragraph,
        // with the double space collapsed. br becomes a newline, &amp; is decoded, and the
        // whitespace-only list item is left out. The nested quote is merged into its parent,
        // separated by a blank line. pre keeps its indentation but loses the final newline, an
        // empty cell stays as an empty string, and the img with no src yields no block.
        assertEquals(
            listOf(
                "p:Hi there", "h2:Title", "p:One\ntwo & three", "hr", "ul:a|b", "ol:x", "q:q1\n\nq2",
                "pre:  a\n   b", "table:h|/c", "img:cid:logo:L",
            ),
            blocks.map { it.text() },
        )
        // Source newlines collapse to spaces, and a table nested in a cell stays inside that cell.
        assertEquals(
            listOf("p:wrapped line", "table:x\nin|y"),
            HtmlBlocks.parse("<p>\nwrapped\nline</p><table><tr><td>x<table><tr><td>in</td></tr></table></td><td>y</td></tr></table>")
                .map { it.text() },
        )
    }

    @Test
    fun `links carry their href as a URL annotation and images inside a paragraph show their alt`() {
        val p = HtmlBlocks.parse("<p>See <a href=\"https://e.example/?a=1&amp;b=2\">the <b>site</b></a> <img src=x alt=pic></p>")
            .single() as HtmlBlock.Paragraph
        assertEquals("See the site [pic]", p.text.text)
        // Annotations come back as ranges, so the bold part inside the link may give more than
        // one; the test compares their distinct URLs and the span from the first start to the last
        // end.
        val links = p.text.getStringAnnotations("URL", 0, p.text.length)
        assertEquals(listOf("https://e.example/?a=1&b=2"), links.map { it.item }.distinct())
        // The link covers exactly its own text, including the bold part, and not the image alt
        // text that follows it.
        assertEquals("the site", p.text.text.substring(links.minOf { it.start }, links.maxOf { it.end }))
    }

    @Test
    fun `an unterminated tag degrades to text`() {
        // "<b" has no closing ">", so it is kept as text within the paragraph.
        assertEquals(listOf("p:a <b"), HtmlBlocks.parse("a <b").map { it.text() })
    }
}
