/*
 * Shows snackbars posted to the given host state; this class only hosts them.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class SnackbarContent(
  val snackbar: SnackbarHostState,
) {
  @Composable
  operator fun invoke() {
    SnackbarHost(hostState = snackbar)
  }
}
