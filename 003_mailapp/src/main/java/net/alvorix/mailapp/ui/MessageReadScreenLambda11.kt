package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Forwarded label; RowScope receiver limits calls to inside a Row.
 */
@Composable
internal fun RowScope.MessageReadScreenLambda11() {
    Text(stringResource(Res.string.forwarded))
}
