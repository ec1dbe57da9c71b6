/*
 * Shows the localized try_again text; the RowScope receiver restricts calls to inside a Row.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.MessageReadRetryLabel() {
    Text(stringResource(R.string.try_again))
}
