/*
 * Draws the filled delete glyph; the null content description marks it as decorative, so
 * accessibility services skip it.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object FolderListScreenDeleteIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Filled.Delete, contentDescription = null)
    }
}
