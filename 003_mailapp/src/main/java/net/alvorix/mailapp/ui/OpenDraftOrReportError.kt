package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.MailSummary

suspend fun openDraftOrReportError(
    onOpenDraft: (ComposeModel) -> Unit,
    viewModel: MailViewModel,
    summary: MailSummary,
    error: MutableState<String?>,
) {
    // Exceptions from loading or opening the draft become a friendly message in error instead of
    // propagating; cancellation is passed on.
    try {
        onOpenDraft(viewModel.openDraft(summary.uid))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = MailViewModel.friendlyError(e)
    }
}
