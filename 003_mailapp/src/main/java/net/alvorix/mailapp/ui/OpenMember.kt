/*
 * Packages the opening of one given MailSummary as a no-argument callback. Each call forwards the
 * captured flags, scope, callbacks and state holders to openSummary, with that member as the
 * summary.
 */
package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.MailSummary

private class OpenMember(
    private val member: MailSummary,
    private val isDrafts: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val onOpenMessage: (folder: String, uid: Long) -> Unit,
    private val folder: String,
    private val onOpenDraft: (ComposeModel) -> Unit,
    private val viewModel: MailViewModel,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    /**
     * Unlike the group variants, the summary is fixed at construction and is not read from a group
     * on each call.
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
            summary = member,
        )
    }
}
