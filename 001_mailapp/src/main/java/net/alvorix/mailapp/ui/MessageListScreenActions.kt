package net.alvorix.mailapp.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.alvorix.mailapp.data.mail.AllFolderSearch
import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.data.mail.SearchFilter

// The message list's actions in hoisted form, as the list pieces (Toggle*, Swipe*, Open*,
// SearchActionButton, ToggleThreadExpanded) call them: the screen state comes in as MutableState
// holders, and each action starts the matching *Job / *Body piece in [scope].

/** Label of the search button. */
internal const val EMOJI_SEARCH = "🔍"

internal fun getExpandedThreads(state: MutableState<Set<String>>): Set<String> = state.value

internal fun setExpandedThreads(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

// A background reload runs under the pull-to-refresh indicator with force set; otherwise the
// full-screen spinner shows while the list is empty.
internal fun reload(
    scope: CoroutineScope,
    viewModel: MailViewModel,
    folder: String,
    error: MutableState<String?>,
    messages: MutableState<List<MailSummary>>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    background: Boolean,
) {
    if (background) refreshing.value = true else loading.value = true
    scope.launch { reloadBody(viewModel, folder, background, error, messages, loading, refreshing) }
}

internal fun toggleStar(
    scope: CoroutineScope,
    viewModel: MailViewModel,
    folder: String,
    messages: MutableState<List<MailSummary>>,
    searchResults: MutableState<List<MailSummary>?>,
    error: MutableState<String?>,
    member: MailSummary,
) {
    scope.launch { toggleStarJob(member, viewModel, folder, messages, searchResults, error) }
}

// The row leaves the list at once; the archive or delete runs when the snackbar closes without
// Undo, and Undo puts the row back.
internal fun scheduleSwipe(
    scope: CoroutineScope,
    messages: MutableState<List<MailSummary>>,
    snackbar: SnackbarHostState,
    archivedLabel: String,
    trashedLabel: String,
    undoLabel: String,
    viewModel: MailViewModel,
    pending: MutableState<PendingSwipe?>,
    folder: String,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    member: MailSummary,
    kind: PendingSwipe.Kind,
) {
    messages.value = messages.value.filterNot { it.uid == member.uid }
    val job = scope.launch {
        scheduleSwipeJob(
            snackbar, kind, archivedLabel, trashedLabel, undoLabel, member, viewModel,
            messages, pending, folder, scope, error, loading, refreshing,
        )
    }
    pending.value = PendingSwipe(member, kind, job)
}

// Drafts open in the composer; any other message opens in its own folder.
internal fun openSummary(
    isDrafts: Boolean,
    scope: CoroutineScope,
    onOpenMessage: (String, Long) -> Unit,
    folder: String,
    onOpenDraft: (ComposeModel) -> Unit,
    viewModel: MailViewModel,
    error: MutableState<String?>,
    summary: MailSummary,
) {
    if (isDrafts) {
        scope.launch { openSummaryBody(onOpenDraft, viewModel, summary, error) }
    } else {
        onOpenMessage(summary.folderName.ifBlank { folder }, summary.uid)
    }
}

// A blank query does nothing; otherwise it is recorded in the recent searches and run in this
// folder or in every folder.
internal fun runSearch(
    viewModel: MailViewModel,
    scope: CoroutineScope,
    query: MutableState<String>,
    folder: String,
    loading: MutableState<Boolean>,
    searchAllFolders: MutableState<Boolean>,
    searchFilter: MutableState<SearchFilter>,
    searchAllResult: MutableState<AllFolderSearch?>,
    searchResults: MutableState<List<MailSummary>?>,
    error: MutableState<String?>,
    override: String? = null,
) {
    val q = (override ?: query.value).trim()
    if (q.isEmpty()) return
    viewModel.recordSearch(q)
    scope.launch {
        loading.value = true
        try {
            if (searchAllFolders.value) {
                val result = viewModel.searchAll(q, searchFilter.value)
                searchAllResult.value = result
                searchResults.value = result.results
            } else {
                searchAllResult.value = null
                searchResults.value = viewModel.search(folder, q, searchFilter.value)
            }
        } catch (e: Exception) {
            error.value = MailViewModel.friendlyError(e)
        } finally {
            loading.value = false
        }
    }
}
