/*
 * Keeps the filled delete icon as a single lambda in an object; its null contentDescription leaves
 * the icon unannounced by screen readers.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MessageReadScreenDeleteIcon {
  val content: @Composable () -> Unit = {
    Icon(Icons.Filled.Delete, contentDescription=null)
  }
}
