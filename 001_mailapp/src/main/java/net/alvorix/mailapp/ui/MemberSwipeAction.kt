/*
 * Binds one MailSummary with the list's shared state and labels as a (PendingSwipe.Kind) -> Unit
 * function object. Each call passes the captured values to scheduleSwipe with member as the
 * target. It matches GroupSwipeAction, except that the target is fixed at construction rather than
 * read from a group.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.MailSummary

// Schedule a swipe-to-archive/trash for a single thread member.
internal class MemberSwipeAction(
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
    private val refreshing: MutableState<Boolean>,
) : (PendingSwipe.Kind) -> Unit {
    /**
     * Only the kind comes from the caller, so the same instance handles any swipe on this member.
     */
    override fun invoke(kind: PendingSwipe.Kind) {
        // Argument for argument this is the same call GroupSwipeAction makes, so a change to
        // scheduleSwipe's signature affects both classes.
        scheduleSwipe(
            scope = scope,
            messages = messages,
            snackbar = snackbar,
            archivedLabel = archivedLabel,
            trashedLabel = trashedLabel,
            undoLabel = undoLabel,
            viewModel = viewModel,
            pending = pending,
            folder = folder,
            error = error,
            loading = loading,
            refreshing = refreshing,
            member = member,
            kind = kind,
        )
    }
}
