/*
 * Archive icon that can be passed as any no-argument composable slot; its null content description
 * makes screen readers skip it.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MessageReadScreenArchiveIcon : (@Composable() () -> Unit) {
  @Composable
  public override operator fun invoke() {
    Icon(Icons.Filled.Archive, contentDescription = null)
  }
}
