/*
 * Binds a thread group to the state that toggleStar needs, as a () -> Unit function object. Each
 * call passes that state on unchanged and targets the group's latest member. Both the messages
 * list and the nullable searchResults are handed over.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.data.mail.Threading

// Star/unstar the latest message of a collapsed thread.
internal class GroupToggleStarAction(
    private val group: Threading.Group,
    private val scope: CoroutineScope,
    private val viewModel: MailViewModel,
    private val folder: String,
    private val messages: MutableState<List<MailSummary>>,
    private val searchResults: MutableState<List<MailSummary>?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // group.latest is read on every invocation, not once at construction.
        toggleStar(
            scope = scope,
            viewModel = viewModel,
            folder = folder,
            messages = messages,
            searchResults = searchResults,
            error = error,
            member = group.latest,
        )
    }
}
