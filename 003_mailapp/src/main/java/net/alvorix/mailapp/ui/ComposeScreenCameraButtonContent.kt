/*
 * Draws a camera icon followed by a label, as content for a slot that takes a RowScope; the scope
 * argument is not read.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposeScreenCameraButtonContent : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(scope: RowScope) {
        // No description here, because the label beside it names the action; the end padding keeps
        // a 6.dp gap between icon and text.
        Icon(
            Icons.Filled.PhotoCamera,
            contentDescription = null,
            modifier = Modifier.padding(end = 6.dp)
        )
        Text(stringResource(R.string.compose_attach_camera))
    }
}
