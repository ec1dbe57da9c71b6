/*
 * Shows the all-caught-up string as text; the RowScope receiver means it can only be called inside
 * Row content.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MessageListScreenAllCaughtUpText() {
    Text(stringResource(Res.string.all_caught_up))
}
