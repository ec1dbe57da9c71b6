/*
 * Binds a thread group to the list screen's open handling: each call passes group.latest, read at
 * that moment, plus the folder, drafts flag, callbacks, view model and error holder to
 * openSummary.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.Threading

internal class OpenLatestSummary(
  private val group: Threading.Group,
  private val isDrafts: Boolean,
  private val scope: CoroutineScope,
  private val onOpenMessage: (String, Long) -> Unit,
  private val folder: String,
  private val onOpenDraft: (ComposeModel) -> Unit,
  private val viewModel: MailViewModel,
  private val errorState: MutableState<String?>,
) :
  () -> Unit {
  fun perform() {
    openSummary(
      isDrafts,
      scope,
      onOpenMessage,
      folder,
      onOpenDraft,
      viewModel,
      errorState,
      group.latest,
    )
  }

  /**
   * Same action as perform, exposed through the () -> Unit function type.
   */
  override fun invoke() {
    perform()
  }
}
