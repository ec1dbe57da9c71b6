/*
 * Turns the opening of a thread group's latest summary into a no-argument callback with the same
 * body as OpenLatestOfExpandedGroup. Each call sends the captured dependencies plus group.latest
 * to openSummary.
 */
package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.mail.ComposeModel

private class OpenLatestOfGroup(
    private val group: net.alvorix.mailapp.data.mail.Threading.Group,
    private val isDrafts: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val onOpenMessage: (folder: String, uid: Long) -> Unit,
    private val folder: String,
    private val onOpenDraft: (ComposeModel) -> Unit,
    private val viewModel: MailViewModel,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    /**
     * The errorState holder is passed rather than its current value, so openSummary can read or
     * set it.
     */
    override fun invoke() {
        openSummary(
            isDrafts = isDrafts,
            scope = scope,
            onOpenMessage = onOpenMessage,
            folder = folder,
            onOpenDraft = onOpenDraft,
            viewModel = viewModel,
            error = errorState,
            summary = group.latest,
        )
    }
}
