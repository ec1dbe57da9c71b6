/*
 * Schedules a swipe on a single captured thread member rather than a group's latest message,
 * forwarding the kind given at call time. It hands scheduleSwipe the coroutine scope, view model,
 * folder, snackbar and its labels, and the screen's MutableState holders, so results surface
 * through that shared state.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.MailSummary

internal class SwipeMember(
  private val member: MailSummary,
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
    // member is fixed at construction, so each call targets the same message.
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
      member,
      kind,
    )
  }
}
