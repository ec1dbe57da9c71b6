/*
 * Keeps the filled mark-unread icon as one composable lambda, created once with the object and
 * reused; the null contentDescription marks it as decorative.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MessageReadScreenMarkUnreadIcon {
  val content: @Composable () -> Unit = {
    Icon(Icons.Filled.MarkEmailUnread, contentDescription=null)
  }
}
