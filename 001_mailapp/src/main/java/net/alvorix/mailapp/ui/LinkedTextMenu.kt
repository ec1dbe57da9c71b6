/*
 * Builds the two items of a link's context menu: one opens the URL through the UriHandler and one
 * copies it to the clipboard. Both items clear menuUrl, the state that handlePress in
 * LinkedTextPress sets on a secondary press.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString

import net.alvorix.mailapp.data.mail.WebMailLinks

internal class LinkedTextMenu(
    private val url: String,
    private val uriHandler: UriHandler,
    private val clipboard: ClipboardManager,
    private val menuUrl: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.link_open)) },
            onClick = remember(url, this, uriHandler) {
                {
                    // Cleared before opening, so the menu closes even when the hand-off check
                    // rejects the URL or openUri throws, which runCatching swallows.
                    menuUrl.value = null
                    if (WebMailLinks.isHandOff(url)) runCatching { uriHandler.openUri(url) }
                }
            },
        )
        DropdownMenuItem(
            text = { Text(stringResource(R.string.link_copy)) },
            onClick = remember(clipboard, url) {
                { clipboard.setText(AnnotatedString(url)); menuUrl.value = null }
            },
        )
    }
}
