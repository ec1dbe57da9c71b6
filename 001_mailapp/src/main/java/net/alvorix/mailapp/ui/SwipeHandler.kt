/*
 * Implements the (PendingSwipe.Kind) -> Unit swipe callback for a single unthreaded row, so an
 * instance can stand in for a lambda. It holds every dependency from construction and passes them
 * to scheduleSwipe along with the kind. It matches GroupSwipeHandler, except that the target is
 * this row's summary rather than a group's latest message.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.MailSummary

/** Archives/trashes [summary] in one swipe, according to the swipe's [PendingSwipe.Kind]. */
internal class SwipeHandler(
    private val summary: MailSummary,
    private val scope: CoroutineScope,
    private val messages: MutableState<List<MailSummary>>,
    private val snackbar: SnackbarHostState,
    private val archivedLabel: String,
    private val trashedLabel: String,
    private val undoLabel: String,
    private val viewModel: MailViewModel,
    private val pending: MutableState<PendingSwipe?>,
    private val folder: String,
    private val errorState: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
) : (PendingSwipe.Kind) -> Unit {
    /**
     * The argument order must match scheduleSwipe's signature: the target comes second to last and
     * the kind last.
     */
    override fun invoke(kind: PendingSwipe.Kind) {
        scheduleSwipe(
            scope, messages, snackbar, archivedLabel, trashedLabel, undoLabel,
            viewModel, pending, folder, errorState, loading, refreshing, summary, kind,
        )
    }
}
