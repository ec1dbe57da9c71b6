/*
 * Draws the vertical three-dot icon with a localized description from Res.string.more_options, so
 * accessibility services can read it aloud.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun MessageReadMoreIcon() {
    Icon(Icons.Default.MoreVert, contentDescription = stringResource(Res.string.more_options))
}
