/*
 * Reply button content, drawn in the button's row: the reply icon with 6 dp of end padding, then
 * the localized label. The icon has no description, so screen readers read only the label.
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

internal object MessageReadScreenReplyButtonContent {
    val content: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Reply, null, Modifier.padding(end = 6.dp))
        Text(text = stringResource(R.string.read_reply))
    }
}
