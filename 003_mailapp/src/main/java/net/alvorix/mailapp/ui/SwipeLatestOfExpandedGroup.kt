/*
 * Adapts a swipe on a thread group into a callback that takes a PendingSwipe.Kind. The kind
 * arrives with each call, while the scope, list, snackbar, label strings, view model and state
 * holders are captured up front. All of it goes to scheduleSwipe with group.latest as the member.
 */
package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.mail.MailSummary

private class SwipeLatestOfExpandedGroup(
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
     * The MutableState holders are passed rather than their values, so scheduleSwipe works on
     * whatever the list and flags hold when it runs. group.latest is likewise read at call time.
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
