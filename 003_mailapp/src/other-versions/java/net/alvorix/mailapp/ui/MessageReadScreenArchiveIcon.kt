/*
 * Keeps the filled archive icon as one composable lambda in an object; with a null
 * contentDescription, accessibility services treat it as decorative.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MessageReadScreenArchiveIcon {
  val content: @Composable () -> Unit = {
    Icon(Icons.Filled.Archive, contentDescription=null)
  }
}
