/*
 * Shows the reply action as an icon followed by its localized label, and can only be called inside
 * a row scope.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.MessageReplyButton() {
    // The Text next to this icon labels it, so the icon needs no description; the end padding
    // separates them.
    Icon(Icons.Filled.Reply, contentDescription = null, modifier = Modifier.padding(end = 6.dp))
    Text(stringResource(R.string.read_reply))
}
