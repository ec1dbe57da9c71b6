/*
 * Hosts the supplied SnackbarHostState, so any showSnackbar call on that state is displayed where
 * this slot is placed.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class ComposeScreenSnackbar(
    private val snackbar: SnackbarHostState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SnackbarHost(snackbar)
    }
}
