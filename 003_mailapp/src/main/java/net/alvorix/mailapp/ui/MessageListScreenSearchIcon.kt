/*
 * Draws the filled search icon with the localized search string as its accessibility content
 * description.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun MessageListScreenSearchIcon() {
    Icon(Icons.Default.Search, contentDescription = stringResource(Res.string.search))
}
