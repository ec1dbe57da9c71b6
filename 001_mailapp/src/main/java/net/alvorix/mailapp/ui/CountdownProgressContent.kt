/*
 * Renders the undo-send countdown in a RowScope slot as a determinate ring plus a seconds label.
 * Both read the shared countdownLeft state, so each change to it recomposes them.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Send button label while the user can still undo: a draining progress ring next to the number
 * of seconds left.
 */
internal class CountdownProgressContent(
    private val viewModel: MailViewModel,
    private val countdownLeft: MutableState<Int>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        CircularProgressIndicator(
            progress = remember<() -> Float>(viewModel) {
                {
                    // The fraction is seconds left over the configured undo window, clamped to at
                    // least 1 to avoid dividing by zero; 3 of 5 seconds gives 0.6.
                    countdownLeft.value.toFloat() /
                        viewModel.settingsStore.undoSendSeconds.coerceAtLeast(1)
                }
            },
            modifier = Modifier.size(18.dp).padding(end = 8.dp),
            color = MaterialTheme.colorScheme.onPrimary,
        )
        Text(stringResource(Res.string.compose_sending_countdown, countdownLeft.value))
    }
}
