/*
 * Star toggle bound to a thread group: each call hands group.latest to toggleStar along with the
 * coroutine scope, view model and folder.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.data.mail.Threading

internal class ToggleLatestStar(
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
    // Both the message list holder and the nullable search results holder are passed to
    // toggleStar, alongside the error holder.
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

  override fun invoke() {
    perform()
  }
}
