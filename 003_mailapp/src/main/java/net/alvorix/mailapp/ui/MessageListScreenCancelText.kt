/*
 * Renders the localized cancel string as a plain Material 3 text.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun MessageListScreenCancelText() {
    Text(stringResource(Res.string.cancel))
}
