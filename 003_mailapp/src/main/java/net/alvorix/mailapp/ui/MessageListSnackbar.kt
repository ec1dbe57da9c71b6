/*
 * Hosts the snackbars shown through the given SnackbarHostState; callers post messages to that
 * state, not to this class.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

private class MessageListSnackbar(val snackbar: SnackbarHostState) {
    @Composable
    operator fun invoke() {
        SnackbarHost(snackbar)
    }
}
