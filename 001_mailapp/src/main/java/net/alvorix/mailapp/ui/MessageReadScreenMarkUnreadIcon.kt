/*
 * Mark-unread icon that can be passed as a no-argument composable; its null content description
 * makes screen readers skip it.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MessageReadScreenMarkUnreadIcon : (@Composable() () -> Unit) {
  @Composable
  public override operator fun invoke() {
    Icon(Icons.Filled.MarkEmailUnread, contentDescription = null)
  }
}
