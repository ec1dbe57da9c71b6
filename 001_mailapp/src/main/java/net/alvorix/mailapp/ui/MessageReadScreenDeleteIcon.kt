/*
 * Delete icon held as a composable lambda field; with no content description, screen readers skip
 * it.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MessageReadScreenDeleteIcon {
    val content: @Composable () -> Unit = {
        Icon(Icons.Filled.Delete, null)
    }
}
