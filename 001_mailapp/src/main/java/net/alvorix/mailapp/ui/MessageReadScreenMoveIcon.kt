/*
 * Move-to-folder icon held as a composable lambda field; its null description makes screen readers
 * skip it.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MessageReadScreenMoveIcon {
    val content: @Composable () -> Unit = {
        Icon(Icons.Filled.DriveFileMove, null)
    }
}
