/*
 * Watches pointer events over linked text and acts on presses that land on a URL annotation.
 * awaitLinkPress passes each Press to handlePress, which maps the position through the
 * TextLayoutResult in layout to a character offset and finds the annotation there. A primary press
 * opens the URL, and a secondary press fills menuUrl and menuOffset for a context menu.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.DpOffset

import net.alvorix.mailapp.data.mail.WebMailLinks

/** Handles a single press event, opening a link or a context menu for it. */
private fun AwaitPointerEventScope.handlePress(
    event: PointerEvent,
    text: AnnotatedString,
    layout: MutableState<TextLayoutResult?>,
    menuUrl: MutableState<String?>,
    menuOffset: MutableState<DpOffset>,
    uriHandler: UriHandler,
): Boolean {
    val change = event.changes.firstOrNull() ?: return false
    val result = layout.value ?: return false
    val pos = change.position
    if (pos.x < 0f || pos.y < 0f) return false  // off-bounds guard
    val offset = runCatching { result.getOffsetForPosition(pos) }.getOrNull() ?: return false
    // The query from offset to offset returns the "URL" annotations covering that character, and
    // the first one wins.
    val url = text.getStringAnnotations("URL", offset, offset).firstOrNull()?.item ?: return false

    val secondary = event.buttons.isSecondaryPressed
    val primary = event.buttons.isPrimaryPressed
    // Secondary is checked first, so a press with both buttons down opens the menu rather than the
    // link.
    when {
        secondary -> {
            menuOffset.value = DpOffset(pos.x.toDp(), pos.y.toDp())
            menuUrl.value = url
            change.consume()
        }
        primary -> {
            if (WebMailLinks.isHandOff(url)) runCatching { uriHandler.openUri(url) }
            change.consume()
        }
        else -> {}
    }
    return secondary || primary
}

internal suspend fun AwaitPointerEventScope.awaitLinkPress(
    text: AnnotatedString,
    layout: MutableState<TextLayoutResult?>,
    menuUrl: MutableState<String?>,
    menuOffset: MutableState<DpOffset>,
    uriHandler: UriHandler,
) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type != PointerEventType.Press) continue
        handlePress(event, text, layout, menuUrl, menuOffset, uriHandler)
    }
}
