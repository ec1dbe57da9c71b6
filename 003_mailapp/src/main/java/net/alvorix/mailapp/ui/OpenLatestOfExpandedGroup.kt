/*
 * Wraps the opening of a thread group's latest summary as a no-argument callback. The constructor
 * captures every dependency, and each call forwards them, with group.latest as the summary, to
 * openSummary.
 */
package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.mail.ComposeModel

private class OpenLatestOfExpandedGroup(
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
     * group.latest is read when the callback fires, not when the instance is built.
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
