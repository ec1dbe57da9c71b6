/*
 * Binds a swipe action to one fixed MailSummary as a (PendingSwipe.Kind) -> Unit callback. Only
 * the kind varies between calls. scheduleSwipe receives the summary as the member, together with
 * the captured scope, list, snackbar, labels, view model and state holders.
 */
package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.mail.MailSummary

private class SwipeSummary(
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
    private val summary: MailSummary,
) : (PendingSwipe.Kind) -> Unit {
    /**
     * The summary is captured rather than looked up, so a later change to messagesState does not
     * alter which summary this instance forwards.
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
            member = summary,
            kind = kind,
        )
    }
}
