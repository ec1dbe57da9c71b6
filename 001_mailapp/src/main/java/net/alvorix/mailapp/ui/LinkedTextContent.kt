/*
 * Renders an annotated string as a Material 3 Text with a fixed color and style, holding all three
 * values so Content can be called from composition.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle

internal class LinkedTextContent(
    private val text: AnnotatedString,
    private val color: Color,
    private val style: TextStyle,
) {
    @Composable
    fun Content() {
        Text(text = text, color = color, style = style)
    }
}
