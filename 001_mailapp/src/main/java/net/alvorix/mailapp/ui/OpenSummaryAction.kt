/*
 * Chooses, on each tap, whether a single row opens in compose or in the message view, based on the
 * row's own folder when it has one. The draft path suspends inside a coroutine on scope and
 * reports failures through errorState, while the other path calls onOpenMessage right away.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.data.mail.MailSummary

/**
 * Opens [summary] — a draft goes to compose, anything else to [onOpenMessage] —
 * on tap of a [net.alvorix.mailapp.data.mail.MailSummary] row.
 */
internal class OpenSummaryAction(
    private val summary: MailSummary,
    private val scope: CoroutineScope,
    private val onOpenMessage: (folder: String, uid: Long) -> Unit,
    private val folder: String,
    private val onOpenDraft: (ComposeModel) -> Unit,
    private val viewModel: MailViewModel,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A blank folderName falls back to the list's folder, so "" or "  " in list "INBOX"
        // resolves to "INBOX".
        val summaryFolder = summary.folderName.ifBlank { folder }
        if (MailRules.isDraftsFolder(summaryFolder)) {
            // openDraft is a suspend call, so it runs in a coroutine launched on scope.
            scope.launch {
                try {
                    onOpenDraft(viewModel.openDraft(summary.uid))
                } catch (e: Exception) {
                    // An Exception from openDraft or onOpenDraft becomes a readable message in
                    // errorState instead of ending the coroutine.
                    errorState.value = MailViewModel.friendlyError(e)
                }
            }
        } else {
            // summaryFolder is passed instead of folder, so a row that belongs to another folder
            // opens in that folder.
            onOpenMessage(summaryFolder, summary.uid)
        }
    }

}
