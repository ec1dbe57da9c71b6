/*
 * Carries out a swipe on the newest message of a thread group: the caller supplies only the swipe
 * kind, and everything else scheduleSwipe needs comes from captured values. The message list,
 * pending swipe, error, loading and refreshing holders are the screen's own MutableState objects,
 * so any writes scheduleSwipe makes to them reach the UI.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.data.mail.Threading

internal class SwipeExpandedLatest(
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
    // group.latest is looked up each time a swipe arrives, not when the object is built.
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
