/*
 * Hosts the folder list's snackbars, showing any message posted to the given SnackbarHostState.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
internal fun FolderListScreenSnackbar(snackbar: SnackbarHostState) {
    SnackbarHost(snackbar)
}
