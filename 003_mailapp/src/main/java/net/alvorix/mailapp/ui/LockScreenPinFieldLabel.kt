/*
 * Composable label text for the PIN entry field, read from resources.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val LockScreenPinFieldLabel: @Composable () -> Unit = {
  Text(stringResource(R.string.lock_pin_hint))
}
