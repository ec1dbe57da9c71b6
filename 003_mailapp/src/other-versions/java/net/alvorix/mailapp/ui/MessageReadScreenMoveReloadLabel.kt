/*
 * Keeps a composable lambda in an object that displays one string resource as Text.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MessageReadScreenMoveReloadLabel {
  val content: @Composable () -> Unit = {
    Text(stringResource(238))
  }
}
