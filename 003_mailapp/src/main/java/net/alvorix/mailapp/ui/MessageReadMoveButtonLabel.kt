package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * "Move to folder" label; RowScope receiver limits calls to inside a Row.
 */
@Composable
internal fun RowScope.MessageReadMoveButtonLabel() {
    Text(stringResource(Res.string.read_move_to))
}
