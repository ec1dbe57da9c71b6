/*
 * Localized snooze action label that can be passed wherever a no-argument composable slot is
 * expected.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MessageReadScreenSnoozeLabel : (@Composable() () -> Unit) {
  @Composable
  public override operator fun invoke() {
    Text(stringResource(Res.string.snooze))
  }
}
