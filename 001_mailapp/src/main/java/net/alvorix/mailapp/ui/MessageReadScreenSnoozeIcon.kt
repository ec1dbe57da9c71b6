/*
 * Snooze icon, a bedtime glyph that can be passed as a no-argument composable; its null
 * description makes screen readers skip it.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MessageReadScreenSnoozeIcon : (@Composable() () -> Unit) {
  @Composable
  public override operator fun invoke() {
    Icon(Icons.Filled.Bedtime, contentDescription = null)
  }
}
