/*
 * Keeps a composable lambda in an object that shows one string resource as Text.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MessageReadScreenMoveLoadingLabel {
  val content: @Composable () -> Unit = {
    Text(stringResource(237))
  }
}
