/*
 * Checks the HTML sanitizer's output exactly for one crafted fragment and one entity-heavy
 * fragment. Checks the remote-image rule that matches senders by lowercased bare address.
 */
package net.alvorix.mailapp.data.mail

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HtmlSafetyTest {
    @Test
    fun `sanitizer keeps the allowlist and drops scripts, handlers and unsafe urls`() {
        val out = HtmlSanitizer.sanitize(
            "<!DOCTYPE html><div onclick=\"x()\" style=\"a\"><b>Hi</b> a < b<script>alert('<p>')</script>" +
                "<a href=\"javascript:evil()\">x</a><a href='https://e.example/?a=1&amp;b=\"2\"'>y</a>" +
                "<img src=\"cid:logo\" alt=\"L\"><img src=\"file:///etc/passwd\"><td colspan=\"500\" rowspan=\"2\">" +
                "<style>p{}</style><iframe src=\"https://e.example\">in</iframe><!-- c --></div>",
        )
        // Only allowlisted tags and attributes survive. Handlers and style attributes are dropped.
        // Script, style, iframe and comment content all vanish. The javascript link keeps its text
        // but loses its href, and the file image loses its src. Colspan 500 is removed while
        // rowspan stays. A bare less-than and the quotes in attribute values are escaped, and void
        // tags are self-closed.
        assertEquals(
            "<div><b>Hi</b> a &lt; b<a>x</a><a href=\"https://e.example/?a=1&amp;b=&quot;2&quot;\">y</a>" +
                "<img src=\"cid:logo\" alt=\"L\" /><img /><td rowspan=\"2\"></div>",
            out,
        )
        // Character references in text are decoded once before escaping, and options whose closing
        // tags are left out end with their select.
        assertEquals(
            "<p>a b “q” &amp; c</p><p>after</p>",
            HtmlSanitizer.sanitize("<p>a&nbsp;b &#8220;q&#8221; &amp; c</p><select><option>1<option>2</select><p>after</p>"),
        )
    }

    @Test
    fun `remote images load automatically only for remembered senders, by bare address`() {
        // remember reduces the display form to its bare address and lowercases it.
        val saved = ImagePolicy.remember(emptySet(), "Ann <Ann@X.example>")
        assertEquals(setOf("ann@x.example"), saved)
        // A different display name and quoting do not matter when the bare address matches.
        assertTrue(ImagePolicy.shouldAutoLoad("\"A. N.\" <ann@x.example>", saved))
        assertFalse(ImagePolicy.shouldAutoLoad("bob@x.example", saved))
        // A blank sender leaves the remembered set unchanged.
        assertEquals(saved, ImagePolicy.remember(saved, "  "))
    }
}
