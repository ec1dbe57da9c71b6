/*
 * Keeps the filled bedtime icon as a composable lambda held by an object; the null
 * contentDescription marks it decorative for accessibility.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MessageReadScreenSnoozeIcon {
  val content: @Composable () -> Unit = {
    Icon(Icons.Filled.Bedtime, contentDescription=null)
  }
}
