/*
 * Move-to button label; it takes the row's RowScope so it fits a RowScope content slot, but it
 * does not use it.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MessageReadScreenMoveButtonLabel : @Composable (RowScope) -> Unit {
  @Composable
  public override operator fun invoke(scope: RowScope): Unit = Text(stringResource(Res.string.read_move_to))
}
