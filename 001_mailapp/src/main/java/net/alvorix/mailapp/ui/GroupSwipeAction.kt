/*
 * Packages a thread group together with the list screen's shared state and labels as a function
 * object of type (PendingSwipe.Kind) -> Unit, so it can be passed wherever that lambda is
 * expected. Everything is fixed at construction, and only the swipe kind changes from call to
 * call. Each call passes the captured values unchanged to scheduleSwipe, with the group's latest
 * member as the target.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.data.mail.Threading

// Schedule a swipe-to-archive/trash for the latest message of a collapsed thread.
internal class GroupSwipeAction(
    private val group: Threading.Group,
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
     * The caller supplies the kind on each swipe, so one instance can serve every kind.
     */
    override fun invoke(kind: PendingSwipe.Kind) {
        // Named arguments keep the several MutableState fields and String labels from landing in
        // the wrong parameter.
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
            member = group.latest,
            kind = kind,
        )
    }
}
