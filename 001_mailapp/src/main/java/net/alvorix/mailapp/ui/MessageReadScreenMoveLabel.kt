/*
 * Localized move-to label as a no-argument composable; it uses the same string as the move button
 * label.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MessageReadScreenMoveLabel : (@Composable() () -> Unit) {
  @Composable
  public override operator fun invoke() {
    Text(stringResource(Res.string.read_move_to))
  }
}
