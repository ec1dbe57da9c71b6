package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Replied label; RowScope receiver limits calls to inside a Row.
 */
@Composable
internal fun RowScope.MessageReadScreenLambda10() {
    Text(stringResource(Res.string.replied))
}
