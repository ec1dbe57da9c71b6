/*
 * Shows the send label as content for a slot taking a RowScope; being a stateless object, one
 * instance serves every use.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposeScreenSendText : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(scope: RowScope) {
        Text(stringResource(R.string.compose_send))
    }
}
