/*
 * Toggles the star on one captured thread member by forwarding it to toggleStar with the scope,
 * view model, folder and the message, search result and error holders.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.MailSummary

internal class ToggleMemberStar(
  private val member: MailSummary,
  private val scope: CoroutineScope,
  private val viewModel: MailViewModel,
  private val folder: String,
  private val messagesState: MutableState<List<MailSummary>>,
  private val searchResultsState: MutableState<List<MailSummary>?>,
  private val errorState: MutableState<String?>,
) :
  () -> Unit {
  fun perform() {
    toggleStar(
      scope,
      viewModel,
      folder,
      messagesState,
      searchResultsState,
      errorState,
      member,
    )
  }

  /**
   * Delegates to perform so the object works as a () -> Unit.
   */
  override fun invoke() {
    perform()
  }
}
