/*
 * Shows the reply-all action as an icon followed by its localized label, and can only be called
 * inside a row scope.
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

@Composable
private fun RowScope.MessageReplyAllButton() {
    // The icon has no description because the Text beside it labels the action; the 6dp end
    // padding spaces them.
    Icon(Icons.Filled.ReplyAll, contentDescription = null, modifier = Modifier.padding(end = 6.dp))
    Text(stringResource(R.string.read_reply_all))
}
