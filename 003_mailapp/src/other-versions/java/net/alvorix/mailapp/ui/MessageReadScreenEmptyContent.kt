/*
 * Keeps a composable lambda with an empty body, so invoking it draws nothing.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.Composable

internal object MessageReadScreenEmptyContent {
  val content: @Composable () -> Unit = {
  }
}
