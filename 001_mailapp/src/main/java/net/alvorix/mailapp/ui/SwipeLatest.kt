/*
 * Passes a swipe of the given kind on the latest message in a group to scheduleSwipe. The snackbar
 * host and its archived, trashed and undo labels travel with the call, together with the shared
 * state holders for messages, the pending swipe, errors, loading and refreshing.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.data.mail.Threading

internal class SwipeLatest(
  private val group: Threading.Group,
  private val scope: CoroutineScope,
  private val messagesState: MutableState<List<MailSummary>>,
  private val snackbar: SnackbarHostState,
  private val archivedLabel: String,
  private val trashedLabel: String,
  private val undoLabel: String,
  private val viewModel: MailViewModel,
  private val pendingState: MutableState<PendingSwipe?>,
  private val folder: String,
  private val errorState: MutableState<String?>,
  private val loadingState: MutableState<Boolean>,
  private val refreshingState: MutableState<Boolean>,
) :
  (PendingSwipe.Kind) -> Unit {
  override fun invoke(kind: PendingSwipe.Kind) {
    // The kind is the only per-call input; the target message is group.latest.
    scheduleSwipe(
      scope,
      messagesState,
      snackbar,
      archivedLabel,
      trashedLabel,
      undoLabel,
      viewModel,
      pendingState,
      folder,
      errorState,
      loadingState,
      refreshingState,
      group.latest,
      kind,
    )
  }
}
