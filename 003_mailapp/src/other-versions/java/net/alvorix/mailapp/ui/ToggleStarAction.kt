/*
 * Binds one message, the folder and the list state to toggleStar, giving a no-argument () -> Unit
 * that can serve as a click callback.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.MailSummary

// Click handler that toggles the star of one message in the list.
private class ToggleStarAction(
    private val member: MailSummary,
    private val scope: CoroutineScope,
    private val viewModel: MailViewModel,
    private val folder: String,
    private val messages: MutableState<List<MailSummary>>,
    private val searchResults: MutableState<List<MailSummary>?>,
    private val error: MutableState<String?>
) : () -> Unit {
    /**
     * Both the main list and the nullable search results are passed along with the message.
     */
    override fun invoke() =
        toggleStar(scope, viewModel, folder, messages, searchResults, error, member)
}
