/*
 * Implements a no-argument tap callback for a single row's star. Invoking it passes the stored
 * dependencies and summary to toggleStar.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.MailSummary

/** Stars/unstars [summary] on tap of its star button. */
internal class ToggleStarAction(
    private val summary: MailSummary,
    private val scope: CoroutineScope,
    private val viewModel: MailViewModel,
    private val folder: String,
    private val messages: MutableState<List<MailSummary>>,
    private val searchResults: MutableState<List<MailSummary>?>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    /**
     * This matches ToggleGroupStarAction's call, except that the target is summary rather than
     * group.latest.
     */
    override fun invoke() = toggleStar(
        scope, viewModel, folder, messages, searchResults, errorState, summary,
    )
}
