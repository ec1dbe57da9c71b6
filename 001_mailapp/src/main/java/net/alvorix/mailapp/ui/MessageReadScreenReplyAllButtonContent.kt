/*
 * Reply-all button content: an icon, then the localized label, laid out in the button's row. The 6
 * dp end padding spaces the icon from the text, and the icon's null description leaves the text
 * for screen readers.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReplyAll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object MessageReadScreenReplyAllButtonContent {
    val content: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.ReplyAll, null, Modifier.padding(end = 6.dp))
        Text(text = stringResource(R.string.read_reply_all))
    }
}
