/*
 * Vertical-dots icon that can be passed as a no-argument composable; it gives screen readers the
 * localized "more" text as its description.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MessageReadScreenMoreIcon : (@Composable() () -> Unit) {
  @Composable
  public override operator fun invoke() {
    Icon(Icons.Filled.MoreVert, contentDescription = stringResource(Res.string.more))
  }
}
