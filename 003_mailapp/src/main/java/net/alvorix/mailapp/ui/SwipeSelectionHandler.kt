/*
 * Captures everything scheduleSwipe needs for one message in a function object of type
 * (PendingSwipe.Kind) -> Unit. The caller then supplies only whether the swipe archives or
 * trashes.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.MailSummary

// Swipe callback for one message: schedules the archive/trash action of the given kind.
private class SwipeSelectionHandler(
    private val member: MailSummary,
    private val scope: CoroutineScope,
    private val messages: MutableState<List<MailSummary>>,
    private val snackbar: SnackbarHostState,
    private val archivedLabel: String,
    private val trashedLabel: String,
    private val undoLabel: String,
    private val viewModel: MailViewModel,
    private val pending: MutableState<PendingSwipe?>,
    private val folder: String,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>
) : (PendingSwipe.Kind) -> Unit {
    /**
     * Arguments are passed by position. Several share a type, such as the three String labels and
     * the loading/refreshing pair, so swapping them would still compile but misbehave.
     */
    override fun invoke(kind: PendingSwipe.Kind) = scheduleSwipe(
        scope, messages, snackbar, archivedLabel, trashedLabel, undoLabel,
        viewModel, pending, folder, error, loading, refreshing, member, kind
    )
}
