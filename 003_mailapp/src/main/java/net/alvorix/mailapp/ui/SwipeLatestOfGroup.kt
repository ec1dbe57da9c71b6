/*
 * Exposes a swipe on a thread group's latest summary as a (PendingSwipe.Kind) -> Unit callback
 * with the same body as SwipeLatestOfExpandedGroup. The captured dependencies and the incoming
 * kind are forwarded to scheduleSwipe.
 */
package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.mail.MailSummary

private class SwipeLatestOfGroup(
    private val group: net.alvorix.mailapp.data.mail.Threading.Group,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val messagesState: androidx.compose.runtime.MutableState<List<MailSummary>>,
    private val snackbar: androidx.compose.material3.SnackbarHostState,
    private val archivedLabel: String,
    private val trashedLabel: String,
    private val undoLabel: String,
    private val viewModel: MailViewModel,
    private val pendingState: androidx.compose.runtime.MutableState<PendingSwipe?>,
    private val folder: String,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val refreshingState: androidx.compose.runtime.MutableState<Boolean>,
) : (PendingSwipe.Kind) -> Unit {
    /**
     * The three label strings are captured as finished text, so changing them needs a new
     * instance. The state holders are shared by reference, so scheduleSwipe sees their current
     * contents.
     */
    override fun invoke(kind: PendingSwipe.Kind) {
        scheduleSwipe(
            scope = scope,
            messages = messagesState,
            snackbar = snackbar,
            archivedLabel = archivedLabel,
            trashedLabel = trashedLabel,
            undoLabel = undoLabel,
            viewModel = viewModel,
            pending = pendingState,
            folder = folder,
            error = errorState,
            loading = loadingState,
            refreshing = refreshingState,
            member = group.latest,
            kind = kind,
        )
    }
}
