/*
 * Implements the (PendingSwipe.Kind) -> Unit swipe callback for a threaded list entry, so an
 * instance can be passed wherever a swipe lambda is expected. It holds every dependency from
 * construction and, on each call, passes them unchanged to scheduleSwipe together with the swipe
 * kind. Only group.latest is sent as the target; the group's other members are not passed.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.data.mail.Threading

/** Archives/trashes [group]'s newest message (`Group.latest`) in one swipe on a threaded list entry. */
internal class GroupSwipeHandler(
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
    private val errorState: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
) : (PendingSwipe.Kind) -> Unit {
    /**
     * group.latest is read at call time, not at construction, so the target is whatever latest
     * returns when the swipe fires.
     */
    override fun invoke(kind: PendingSwipe.Kind) {
        scheduleSwipe(
            scope, messages, snackbar, archivedLabel, trashedLabel, undoLabel,
            viewModel, pending, folder, errorState, loading, refreshing, group.latest, kind,
        )
    }
}
