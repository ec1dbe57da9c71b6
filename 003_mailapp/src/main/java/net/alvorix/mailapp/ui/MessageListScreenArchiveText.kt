/*
 * Renders the localized archive string as a plain Material 3 text.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun MessageListScreenArchiveText() {
    Text(stringResource(Res.string.archive))
}
