/*
 * A stateless object of the no-argument composable function type, for filling a slot with nothing.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.Composable

internal object MessageReadScreenEmptyContent : (@Composable() () -> Unit) {
  @Composable
  public override operator fun invoke() {
    // Intentionally renders nothing.
  }
}
