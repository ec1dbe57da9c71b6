/*
 * Keeps one composable lambda inside an object that renders a string resource as Text.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MessageReadScreenSnoozeLabel {
  val content: @Composable () -> Unit = {
    Text(stringResource(90))
  }
}
