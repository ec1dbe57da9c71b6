/*
 * A closed set of block kinds for HTML content, so a when over HtmlBlock is exhaustive; Pre and
 * ImageBlock keep plain strings, and other text is styled.
 */
package net.alvorix.mailapp.ui

import androidx.compose.ui.text.AnnotatedString

sealed interface HtmlBlock {
    data class Heading(val level: Int, val text: AnnotatedString) : HtmlBlock
    data class Paragraph(val text: AnnotatedString) : HtmlBlock
    data class Quote(val text: AnnotatedString) : HtmlBlock
    data class Pre(val text: String) : HtmlBlock
    data class ListBlock(val ordered: Boolean, val items: List<AnnotatedString>) : HtmlBlock
    data class ImageBlock(val src: String, val alt: String) : HtmlBlock
    /**
     * Each inner list holds one row's cells.
     */
    data class TableBlock(val rows: List<List<AnnotatedString>>) : HtmlBlock
    data object Rule : HtmlBlock
}
