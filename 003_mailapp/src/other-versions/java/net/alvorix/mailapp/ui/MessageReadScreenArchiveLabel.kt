/*
 * Keeps one composable lambda in an object that shows a string resource as Text.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MessageReadScreenArchiveLabel {
  val content: @Composable () -> Unit = {
    Text(stringResource(84))
  }
}
