package net.alvorix.mailapp.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2

/**
 * Displays messages posted to the shared state, including the draft-saved notice.
 */
private class ComposeScreenSnackbar(
    private val snackbar: SnackbarHostState,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        SnackbarHost(snackbar)
    }
}
