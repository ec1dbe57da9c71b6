/*
 * Wraps toggling the star on a thread group's latest summary as a no-argument callback that
 * forwards the captured dependencies to toggleStar.
 */
package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.mail.MailSummary

private class ToggleStarLatestOfExpandedGroup(
    private val group: net.alvorix.mailapp.data.mail.Threading.Group,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val viewModel: MailViewModel,
    private val folder: String,
    private val messagesState: androidx.compose.runtime.MutableState<List<MailSummary>>,
    private val searchResultsState: androidx.compose.runtime.MutableState<List<MailSummary>?>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The arguments are positional, so their order must follow toggleStar's parameter list.
        // group.latest is read on each call.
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
}
