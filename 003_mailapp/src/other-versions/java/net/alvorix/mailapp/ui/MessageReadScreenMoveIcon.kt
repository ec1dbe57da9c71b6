/*
 * Keeps the filled file-move icon as a composable lambda inside an object; the null
 * contentDescription means screen readers skip it.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MessageReadScreenMoveIcon {
  val content: @Composable () -> Unit = {
    Icon(Icons.Filled.DriveFileMove, contentDescription=null)
  }
}
