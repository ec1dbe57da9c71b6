package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.MailSummary

// Loads a draft and hands the resulting ComposeModel to the editor; failures are
// shown as a friendly error.
internal suspend fun openSummaryBody(
    onOpenDraft: (ComposeModel) -> Unit,
    viewModel: MailViewModel,
    summary: MailSummary,
    error: MutableState<String?>,
) {
    try {
        val draft = viewModel.openDraft(summary.uid)
        // Runs only after openDraft returns, so a failed load never reaches the editor.
        onOpenDraft(draft)
    } catch (e: Exception) {
        // Exceptions thrown inside onOpenDraft are also caught here.
        error.value = MailViewModel.friendlyError(e)
    }
}
