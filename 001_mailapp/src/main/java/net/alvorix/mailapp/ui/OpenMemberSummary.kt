/*
 * Opens one specific message of a thread, the captured member, by forwarding it to openSummary
 * with the folder, drafts flag, both open callbacks, view model and error state.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.MailSummary

internal class OpenMemberSummary(
  private val member: MailSummary,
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
      member,
    )
  }

  /**
   * Lets the object serve directly as a click lambda; it does exactly what perform does.
   */
  override fun invoke() {
    perform()
  }
}
