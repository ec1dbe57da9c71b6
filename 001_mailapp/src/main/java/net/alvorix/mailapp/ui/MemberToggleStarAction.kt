/*
 * Binds one MailSummary to the state that toggleStar needs, as a () -> Unit function object. Each
 * call passes that state on unchanged. This mirrors GroupToggleStarAction, but the target is this
 * member itself.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.MailSummary

// Star/unstar a single thread member.
internal class MemberToggleStarAction(
    private val member: MailSummary,
    private val scope: CoroutineScope,
    private val viewModel: MailViewModel,
    private val folder: String,
    private val messages: MutableState<List<MailSummary>>,
    private val searchResults: MutableState<List<MailSummary>?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // member is fixed at construction and does not follow any group.
        toggleStar(
            scope = scope,
            viewModel = viewModel,
            folder = folder,
            messages = messages,
            searchResults = searchResults,
            error = error,
            member = member,
        )
    }
}
