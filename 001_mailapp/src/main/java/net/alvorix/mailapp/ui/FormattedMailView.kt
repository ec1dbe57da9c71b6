/*
 * Renders an HTML mail body as Compose elements. FormattedMailView parses the body once per html
 * and inline pair, then maps each block kind to text, columns, rows, an image or a divider.
 * MailImage resolves each image in the background and shows bracketed alt text when no bitmap is
 * ready. LinkedText keeps its latest text layout so that the pointer handler can find the link
 * under a press. The handler then opens that link or sets the URL and offset that place the
 * open/copy menu.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import java.util.Base64
import net.alvorix.mailapp.data.mail.HtmlSanitizer
import net.alvorix.mailapp.data.mail.InlineImages
import net.alvorix.mailapp.ui.theme.sentinelMuted

/**
 * The formatted view of an HTML body: sanitized, `cid:` parts inlined, parsed into [HtmlBlock]s and
 * drawn as text and images. Remote (http/https) images are fetched only when [loadImages] is on.
 */
@Composable
internal fun FormattedMailView(html: String, inline: Map<String, InlineImages.Part>, loadImages: Boolean) {
    // The keys leave out loadImages, so switching images on does not reparse the body. Sanitizing
    // runs before the cid parts are inlined.
    val blocks = remember(html, inline) {
        HtmlBlocks.parse(InlineImages.inlineIntoHtml(HtmlSanitizer.sanitize(html), inline))
    }
    val color = MaterialTheme.colorScheme.onSurface
    val body = MaterialTheme.typography.bodyLarge
    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Headings of level 1 or 2 use titleLarge, and level 3 and deeper use titleMedium.
        for (block in blocks) when (block) {
            is HtmlBlock.Heading -> LinkedText(block.text, color,
                if (block.level <= 2) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium)
            is HtmlBlock.Paragraph -> LinkedText(block.text, color, body)
            is HtmlBlock.Quote -> Box(Modifier.drawBehind { drawRect(sentinelMuted, size = Size(3.dp.toPx(), size.height)) }
                .padding(start = 12.dp)) { LinkedText(block.text, sentinelMuted, body) }
            is HtmlBlock.Pre -> Text(block.text, color = color, style = body.copy(fontFamily = FontFamily.Monospace))
            is HtmlBlock.ListBlock -> Column {
                // Ordered items are numbered from the index plus one, so the first item reads "1.
                // ".
                block.items.forEachIndexed { i, item ->
                    LinkedText(buildAnnotatedString { append(if (block.ordered) "${i + 1}. " else "• "); append(item) }, color, body)
                }
            }
            is HtmlBlock.ImageBlock -> MailImage(block, loadImages)
            is HtmlBlock.TableBlock -> Column {
                // Each cell gets an equal weight, so a three-cell row splits its width into thirds
                // whatever the content. Rows with different cell counts do not line up.
                block.rows.forEach { row -> Row { row.forEach { cell -> Box(Modifier.weight(1f)) { LinkedText(cell, color, body) } } } }
            }
            HtmlBlock.Rule -> HorizontalDivider()
        }
    }
}

/** A `data:` image always shows; a remote one only once images are loaded. Otherwise the alt text. */
@Composable
private fun MailImage(block: HtmlBlock.ImageBlock, loadImages: Boolean) {
    // Starts as null and restarts whenever src or loadImages changes, so turning images on starts
    // a fetch. Alt text shows until a bitmap arrives.
    val bitmap by produceState<ImageBitmap?>(null, block.src, loadImages) {
        value = when {
            // Only the part after the first comma is Base64-decoded. Any decoding failure is
            // caught and yields null, which falls back to alt text.
            block.src.startsWith("data:", ignoreCase = true) ->
                runCatching { decodeImageBitmap(Base64.getDecoder().decode(block.src.substringAfter(','))) }.getOrNull()
            // The prefix check covers both http and https, and any fetch failure becomes null.
            loadImages && block.src.startsWith("http", ignoreCase = true) -> runCatching { fetchMailImage(block.src) }.getOrNull()
            else -> null
        }
    }
    // A local copy of the delegated state allows the null check to smart-cast.
    val bmp = bitmap
    // With no bitmap and blank alt text, nothing is drawn.
    if (bmp != null) Image(bmp, contentDescription = block.alt)
    else if (block.alt.isNotBlank()) Text("[${block.alt}]", color = sentinelMuted)
}

/**
 * Text whose `URL` annotations open on a primary press and offer open / copy on a secondary press.
 */
@Composable
internal fun LinkedText(text: AnnotatedString, color: Color, style: TextStyle) {
    // Set on every layout, so the press handler can map a pointer position to a character offset
    // and its URL annotation.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    // A non-null URL means the menu is open for that link.
    val menuUrl = remember { mutableStateOf<String?>(null) }
    val menuOffset = remember { mutableStateOf(DpOffset.Zero) }
    // The handlers are read here because the pointer handler runs outside composition.
    val uriHandler = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    Box {
        Text(text, color = color, style = style, onTextLayout = { layout.value = it },
            modifier = Modifier.pointerInput(text) {
                awaitPointerEventScope { awaitLinkPress(text, layout, menuUrl, menuOffset, uriHandler) }
            })
        // Read once so that the menu's expanded flag and its content agree on the same URL.
        val url = menuUrl.value
        // Offsetting this Box moves the menu's anchor to the recorded press position.
        Box(Modifier.offset(menuOffset.value.x, menuOffset.value.y)) {
            DropdownMenu(expanded = url != null, onDismissRequest = { menuUrl.value = null }) {
                if (url != null) with(LinkedTextMenu(url, uriHandler, clipboard, menuUrl)) { Content() }
            }
        }
    }
}
