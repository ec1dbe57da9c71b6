/*
 * Back arrow icon that can be passed as a no-argument composable; unlike the silent icons, it
 * gives screen readers the localized back text.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MessageReadScreenBackIcon : (@Composable() () -> Unit) {
  @Composable
  public override operator fun invoke() {
    Icon(Icons.Filled.ArrowBack, contentDescription =
        stringResource(Res.string.back))
  }
}
