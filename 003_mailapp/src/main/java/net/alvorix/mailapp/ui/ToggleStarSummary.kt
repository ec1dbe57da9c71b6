/*
 * Binds star toggling to one fixed MailSummary as a no-argument callback. Each call forwards the
 * captured scope, view model, folder and state holders, with that summary, to toggleStar.
 */
package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.mail.MailSummary

private class ToggleStarSummary(
    private val summary: MailSummary,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val viewModel: MailViewModel,
    private val folder: String,
    private val messagesState: androidx.compose.runtime.MutableState<List<MailSummary>>,
    private val searchResultsState: androidx.compose.runtime.MutableState<List<MailSummary>?>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The summary is passed last, which matches toggleStar's positional order.
        toggleStar(
            scope,
            viewModel,
            folder,
            messagesState,
            searchResultsState,
            errorState,
            summary,
        )
    }
}
