/*
 * Renders a SnackbarHost bound to the given SnackbarHostState, so snackbars shown through that
 * state appear wherever invoke is placed.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class MessageListScreenSnackbar(
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    operator fun invoke() {
        SnackbarHost(snackbarHostState)
    }
}
