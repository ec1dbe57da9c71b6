/*
 * Toggles the star of a thread group's latest message by passing it to toggleStar with the scope,
 * view model, folder, and the holders for the message list, optional search results and error
 * text.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.data.mail.Threading

internal class ToggleExpandedLatestStar(
  private val group: Threading.Group,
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
      group.latest,
    )
  }

  /**
   * Same as perform.
   */
  override fun invoke() {
    perform()
  }
}
