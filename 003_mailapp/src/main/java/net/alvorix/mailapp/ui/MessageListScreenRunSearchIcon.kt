/*
 * Draws the filled search icon; its content description is looked up directly by the numeric
 * resource identifier 244.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun MessageListScreenRunSearchIcon() {
    Icon(Icons.Default.Search, contentDescription = stringResource(244))
}
