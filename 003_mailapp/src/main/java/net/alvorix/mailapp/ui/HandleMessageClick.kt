/*
 * Routes a tapped message summary to one of two screens. Drafts are loaded in the background and
 * then opened for editing. Any other message opens the viewer using its folder and uid.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.data.mail.MailSummary

fun handleMessageClick(
    summary: MailSummary,
    scope: CoroutineScope,
    onOpenMessage: (String, Long) -> Unit,
    folder: String,
    onOpenDraft: (ComposeModel) -> Unit,
    viewModel: MailViewModel,
    error: MutableState<String?>,
) {
    // The summary's own folder takes priority. The folder passed in is used only when the
    // summary's folder is blank.
    val folder = summary.folderName.ifBlank { folder }
    if (MailRules.isDraftsFolder(folder)) {
        // Loading a draft suspends, so it runs in scope. Any failure ends up in error rather than
        // being thrown.
        scope.launch {
            openDraftOrReportError(onOpenDraft, viewModel, summary, error)
        }
    } else {
        onOpenMessage(folder, summary.uid)
    }
}
