/*
 * Implements a no-argument tap callback for a threaded entry's star. Invoking it passes the stored
 * dependencies to toggleStar, with group.latest as the only message affected.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.data.mail.Threading

/** Stars/unstars [group]'s newest message (`Group.latest`) on tap of a threaded list entry's star. */
internal class ToggleGroupStarAction(
    private val group: Threading.Group,
    private val scope: CoroutineScope,
    private val viewModel: MailViewModel,
    private val folder: String,
    private val messages: MutableState<List<MailSummary>>,
    private val searchResults: MutableState<List<MailSummary>?>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    /**
     * Both messages and searchResults are passed, so toggleStar has both lists available.
     */
    override fun invoke() = toggleStar(
        scope, viewModel, folder, messages, searchResults, errorState, group.latest,
    )
}
