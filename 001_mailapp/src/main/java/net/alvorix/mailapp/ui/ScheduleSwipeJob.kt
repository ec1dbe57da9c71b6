/*
 * Once a row has been swiped away, this shows an undo snackbar and waits for the user. If they tap
 * undo, the row goes back into the local list. Otherwise the archive or delete is sent through the
 * view model, and the folders and messages are reloaded. The pending swipe is cleared on every
 * path except cancellation.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.MailSummary

internal suspend fun scheduleSwipeJob(
    snackbar: SnackbarHostState,
    kind: PendingSwipe.Kind,
    archivedLabel: String,
    trashedLabel: String,
    undoLabel: String,
    summary: MailSummary,
    viewModel: MailViewModel,
    messages: MutableState<List<MailSummary>>,
    pending: MutableState<PendingSwipe?>,
    folder: String,
    scope: CoroutineScope,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
) {
    val label = when (kind) {
        PendingSwipe.Kind.ARCHIVE -> archivedLabel
        PendingSwipe.Kind.DELETE -> trashedLabel
    }
    val result = snackbar.showSnackbar(
        message = label,
        actionLabel = undoLabel,
        withDismissAction = true,
    )
    // showSnackbar suspends until the snackbar closes, so the move starts only after it has gone.
    if (result == SnackbarResult.ActionPerformed) {
        // User chose undo — restore the row.
        messages.value = (messages.value + summary).sortedByDescending { it.uid }
        pending.value = null
        return
    }
    // No undo — perform the move.
    try {
        // A null or blank folderName falls back to the current folder.
        val source = summary.folderName?.ifBlank { null } ?: folder
        when (kind) {
            PendingSwipe.Kind.ARCHIVE -> viewModel.archive(source, summary.uid)
            PendingSwipe.Kind.DELETE -> viewModel.delete(source, summary.uid)
        }
        // Refresh the folder list and the messages after the move.
        viewModel.loadFolders()
        reload(scope, viewModel, folder, error, messages, loading, refreshing, background = true)
    } catch (e: CancellationException) {
        // Rethrowing cancellation skips the clearing of pending below.
        throw e
    } catch (e: Exception) {
        error.value = MailViewModel.friendlyError(e)
        // Reload the list after a failure too.
        reload(scope, viewModel, folder, error, messages, loading, refreshing, background = true)
    }
    pending.value = null
}
