/*
 * Trash button label that reuses the mailbox_trash string; the RowScope argument only matches the
 * slot's type and is never used.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MessageReadScreenTrashButtonLabel : @Composable (RowScope) -> Unit {
  @Composable
  public override operator fun invoke(scope: RowScope): Unit = Text(stringResource(Res.string.mailbox_trash))
}
