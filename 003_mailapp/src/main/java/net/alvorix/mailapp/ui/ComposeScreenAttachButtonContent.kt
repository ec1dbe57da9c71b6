/*
 * Draws an attach-file icon followed by a label, as content for a slot that takes a RowScope; the
 * scope argument goes unused.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposeScreenAttachButtonContent : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(scope: RowScope) {
        // Null description leaves the icon decorative, since the label beside it names the action.
        Icon(
            Icons.Filled.AttachFile,
            contentDescription = null,
            modifier = Modifier.padding(end = 6.dp)
        )
        Text(stringResource(R.string.compose_attach))
    }
}
