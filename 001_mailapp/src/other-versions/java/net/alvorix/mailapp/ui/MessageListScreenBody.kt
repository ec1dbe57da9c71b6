/*
 * Renders the message list screen: an optional search panel above a pull-to-refresh list that
 * shows either folder messages, single-folder search hits, or all-folder search results grouped by
 * folder. All state lives in caller-owned MutableState holders passed to the constructor, so each
 * tap here writes to that state and the next recomposition picks the branch to draw. Searches go
 * through runSearch and refreshes or retries through reload, both handed the same state holders,
 * so results, loading and errors return through state rather than return values. A non-null
 * searchResults marks that a search result set is on screen, and several branches below test it
 * for that reason.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.alvorix.mailapp.data.mail.AllFolderSearch
import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.data.mail.SearchFilter
import net.alvorix.mailapp.ui.theme.sentinelMuted

// hoisted screen state + callbacks
internal class MessageListScreenBody(
    private val viewModel: MailViewModel,
    private val scope: CoroutineScope,
    private val folder: String,
    private val searching: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val searchAllFolders: MutableState<Boolean>,
    private val searchFilter: MutableState<SearchFilter>,
    private val searchAllResult: MutableState<AllFolderSearch?>,
    private val searchResults: MutableState<List<MailSummary>?>,
    private val error: MutableState<String?>,
    private val refreshing: MutableState<Boolean>,
    private val messages: MutableState<List<MailSummary>?>,
    private val onOpenDraft: (ComposeModel) -> Unit,
    private val onOpenMessage: (String, Long) -> Unit,
    private val archivedLabel: String,
    private val trashedLabel: String,
    private val undoLabel: String,
    private val isDrafts: Boolean,
    private val snackbar: SnackbarHostState,
    private val pending: MutableState<PendingSwipe?>,
    private val expandedThreads: MutableState<Set<String>>,
) {
    /**
     * The operator invoke makes an instance callable like a composable, as body(padding). It reads
     * every state holder's value, so a change to any of them recomposes this body and may switch
     * the list to a different branch.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The caller's content padding is applied once to the whole column, so the search panel
        // and the list below share it.
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The search panel only appears in search mode, while the list below renders in both
            // modes and shows search hits in place of folder messages when searchResults is set.
            if (searching.value) {
                // Typing only updates query; no search is started from this callback, so results
                // change only through runSearch calls from the buttons and chips below.
                OutlinedTextField(
                    value = query.value,
                    onValueChange = {
                        query.value = it
                    },
                    label = {
                        Text(
                            stringResource(Res.string.msgs_label_search_from_subject),
                        )
                    },
                    singleLine = true,
                    trailingIcon = {
                        Row {
                            // Flips between this-folder and all-folder scope and re-runs the
                            // search at once when a query is present; with a blank query only the
                            // scope flag changes, so no empty search is sent.
                            IconButton(
                                onClick = {
                                    searchAllFolders.value = !searchAllFolders.value
                                    if (query.value.isNotBlank()) {
                                        runSearch(
                                            viewModel,
                                            scope,
                                            query,
                                            folder,
                                            loading,
                                            searchAllFolders,
                                            searchFilter,
                                            searchAllResult,
                                            searchResults,
                                            error,
                                        )
                                    }
                                },
                            ) {
                                // The content description names the action the tap would perform
                                // rather than the current state: with all folders on, it offers to
                                // search this folder.
                                Icon(
                                    Icons.Outlined.Folder,
                                    stringResource(
                                        if (searchAllFolders.value) {
                                            // Shown while searchAllFolders is true, since a tap
                                            // would switch back to this folder.
                                            Res.string.msgs_cd_search_this_folder
                                        } else {
                                            // Shown while searchAllFolders is false, since a tap
                                            // would widen the search.
                                            Res.string.msgs_cd_search_all_folders
                                        },
                                    ),
                                )
                            }
                            // Clearing nulls both result holders and the error, so the list falls
                            // back to messages.value and the all-folder branch no longer matches;
                            // searching is left unchanged, so the field stays open and the
                            // recent-search chips show again because the query is now blank.
                            IconButton(
                                onClick = {
                                    query.value = ""
                                    searchResults.value = null
                                    searchAllResult.value = null
                                    error.value = null
                                },
                            ) { Icon(Icons.Outlined.Close, stringResource(Res.string.common_cd_close)) }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                )
                // The two scope chips below read the same boolean, so exactly one of them is
                // selected at any time.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Selected whenever the search is limited to the current folder.
                    FilterChip(
                        selected = !searchAllFolders.value,
                        onClick = { searchAllFolders.value = false },
                        label = { Text(stringResource(Res.string.msgs_chip_this_folder)) },
                    )
                    // Selected whenever searchAllFolders is true.
                    FilterChip(
                        selected = searchAllFolders.value,
                        onClick = { searchAllFolders.value = true },
                        label = { Text(stringResource(Res.string.msgs_chip_all_folders)) },
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each filter is paired with the value passed to stringResource for its chip
                    // label; selection compares with the stored filter, so exactly one of the four
                    // chips is selected.
                    listOf(
                        SearchFilter.ALL to 47,
                        SearchFilter.UNREAD to 48,
                        SearchFilter.STARRED to 49,
                        SearchFilter.ATTACHMENTS to 50,
                    ).forEach { (filter, labelRes) ->
                        FilterChip(
                            selected = searchFilter.value == filter,
                            onClick = {
                                searchFilter.value = filter
                                // re-run the search with the
                                // new filter when a query is active
                                if (query.value.isNotBlank()) {
                                    runSearch(
                                        viewModel,
                                        scope,
                                        query,
                                        folder,
                                        loading,
                                        searchAllFolders,
                                        searchFilter,
                                        searchAllResult,
                                        searchResults,
                                        error,
                                    )
                                }
                            },
                            label = { Text(stringResource(labelRes)) },
                        )
                    }
                }
                // empty query with stored searches: the 4 most recent
                // are shown as chips that re-run them when tapped.
                if (query.value.isBlank() && viewModel.recentSearches.isNotEmpty()) {
                    // Heading for the recent-search row, shown only while the query is blank and
                    // the view model holds at least one stored search.
                    Text(
                        stringResource(R.string.recent_searches),
                        color = sentinelMuted,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(start = 12.dp, top = 8.dp),
                    )
                    // The row disappears on the next recomposition once a chip sets query, because
                    // the enclosing condition requires a blank query.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // With fewer than four stored searches, take returns all of them. A tap
                        // writes the text into query first, so the field shows it, then passes the
                        // same text as an extra argument to runSearch.
                        viewModel.recentSearches.take(4).forEach { recent ->
                            FilterChip(
                                selected = false,
                                onClick = {
                                    query.value = recent
                                    runSearch(
                                        viewModel,
                                        scope,
                                        query,
                                        folder,
                                        loading,
                                        searchAllFolders,
                                        searchFilter,
                                        searchAllResult,
                                        searchResults,
                                        error,
                                        recent,
                                    )
                                },
                                label = {
                                    Text(
                                        recent,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                },
                            )
                        }
                    }
                }
            }
            // A pull first sets refreshing so the spinner shows at once, then clears
            // searchResults, so the refreshed folder list replaces any search hits; reload
            // receives fromPull = true to mark the pull as its source.
            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = {
                    refreshing.value = true
                    searchResults.value = null
                    reload(
                        scope,
                        viewModel,
                        folder,
                        error,
                        messages,
                        loading,
                        refreshing,
                        fromPull = true,
                    )
                },
                modifier = Modifier.fillMaxSize(),
            ) {
                // Branches are checked in order and the first match wins, so loading takes
                // priority over an error, and both take priority over showing results.
                when {
                    // Which list counts as present depends on the mode: while a search result set
                    // exists, searchAllResult is checked, otherwise messages. For example, with
                    // loading true, searchResults null and messages null, the skeleton shows; once
                    // messages holds a list, this branch is skipped and that list stays on screen
                    // during the load.
                    loading.value &&
                        (if (searchResults.value != null) searchAllResult.value else messages.value) == null -> {
                        // skeleton placeholder while the first page loads (pull-to-refresh keeps the spinner instead, since messages is non-null then)
                        LoadingRowSkeleton()
                    }

                    // The error card only replaces the list when nothing is available to show. An
                    // error that arrives while messages already holds a list falls through to the
                    // result branches below.
                    error.value != null &&
                        (if (searchResults.value != null) searchAllResult.value else messages.value) == null -> {
                        // Retry drops the query and both search result holders before reloading,
                        // so after a failed search the retry fetches the folder list rather than
                        // repeating the search; fromPull = false tells reload that no pull started
                        // it.
                        ErrorCard(
                            message = error.value ?: stringResource(Res.string.common_status_error_unknown),
                            onRetry = {
                                query.value = ""
                                searchResults.value = null
                                searchAllResult.value = null
                                reload(scope, viewModel, folder, error, messages, loading, refreshing, fromPull = false)
                            },
                        )
                    }

                    // All-folder results are drawn only when the scope flag is on and a search
                    // result set exists. With the flag on and no search run yet, control falls to
                    // the plain folder list.
                    searchAllFolders.value && searchResults.value != null -> {
                        // The grouped result lives in its own holder, separate from the flat
                        // searchResults list, and may still be null here.
                        val all = searchAllResult.value
                        // A null grouped result and one with zero groups both show the no-matches
                        // message.
                        if (all == null || all.groups.isEmpty()) {
                            // Same text as a single-folder search with zero hits.
                            EmptyState(stringResource(Res.string.msgs_empty_no_matches))
                        } else {
                            // One lazy item per folder group; that group's messages are composed
                            // inside the item instead of as separate lazy items.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                            ) {
                                // Keys come from the folder name, so each folder name must appear
                                // only once in all.groups, as LazyColumn requires unique keys.
                                items(
                                    items = all.groups,
                                    key = { "f:${it.folder.name}" },
                                    contentType = { "folderHeader" },
                                ) { group ->
                                    Text(
                                        group.folder.name,
                                        color = sentinelMuted,
                                        style = MaterialTheme.typography.labelMedium,
                                        modifier = Modifier.padding(start = 12.dp, top = 8.dp),
                                    )
                                    // Every message in the group is composed together with its
                                    // header, in the group's stored order.
                                    group.messages.forEach { msg ->
                                        MessageRowSwipeable(msg, folder, {
                                            // Opening uses the group's folder name, so a hit found
                                            // in another folder opens in that folder, while the
                                            // swipe row itself is given the current folder.
                                            onOpenMessage(group.folder.name, it)
                                        })
                                    }
                                }
                            }
                        }
                    }

                    else -> {
                        // Falls back in order: search hits, then folder messages, then an empty
                        // list. For example, a search with zero hits gives an empty non-null
                        // searchResults, which hides the folder messages rather than falling back
                        // to them.
                        val shown = searchResults.value ?: messages.value ?: emptyList()
                        // An empty list reaches this point only after the loading and error
                        // branches above did not match.
                        if (shown.isEmpty()) {
                            // The message text depends on why the list is empty, checked in the
                            // order below.
                            EmptyState(
                                stringResource(
                                    if (searchResults.value != null) {
                                        // Any non-null searchResults, even an empty one, means a
                                        // search returned nothing.
                                        Res.string.msgs_empty_no_matches
                                    } else if (isDrafts) {
                                        // Drafts gets its own empty text when no search is active.
                                        Res.string.msgs_empty_drafts
                                    } else {
                                        // Every other folder with no messages and no active
                                        // search.
                                        Res.string.msgs_empty_folder
                                    },
                                ),
                            )
                        } else {
                            // Spacing and padding apply to both the threaded and the flat layout
                            // below.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding =
                                    androidx.compose.foundation.layout
                                        .PaddingValues(8.dp),
                                verticalArrangement =
                                    androidx.compose.foundation.layout.Arrangement
                                        .spacedBy(6.dp),
                            ) {
                                // contiguous runs from the same sender, collapsed into one row with a count badge when consecutive messages share a From.
                                // No thread grouping for server-side search results (not a continuous
                                //     inbox stream) or for Drafts, where every draft is its own
                                //     conversation. searchResults.value != null means a live
                                //     server-search result set is shown.
                                val isRealSearch = searchResults.value != null
                                // Threading needs all three conditions: not Drafts, no search
                                // result set, and the threadConversations setting on. If any of
                                // them fails, the flat uid-keyed list below is used.
                                if (!isDrafts && !isRealSearch && viewModel.threadConversations) {
                                    // messageListThreadRows builds the rows from the shown list
                                    // and the expanded set. It reads expandedThreads.value, so
                                    // toggling a header recomputes the rows on the next
                                    // recomposition.
                                    items(
                                        items = messageListThreadRows(shown, expandedThreads.value),
                                        key = { it.key },
                                        contentType = {
                                            when (it) {
                                                is ThreadRowItem.Single -> "message"
                                                is ThreadRowItem.Group -> "threadGroup"
                                                is ThreadRowItem.Header -> "threadHeader"
                                            }
                                        },
                                    ) { row ->
                                        when (row) {
                                            is ThreadRowItem.Header -> {
                                                // The header's expanded flag is true when its row
                                                // key is in the expanded set, so that set holds row
                                                // keys of open threads.
                                                ThreadGroupHeader(
                                                    rep = row.rep,
                                                    count = row.count,
                                                    expanded = row.key in expandedThreads.value,
                                                    onToggle = {
                                                        expandedThreads.value =
                                                            if (it in expandedThreads.value) {
                                                                // Collapses: a key already present is removed. For
                                                                // example, {"a"} toggled with "a" becomes an empty
                                                                // set.
                                                                expandedThreads.value - it
                                                            } else {
                                                                // Expands by adding the key. Plus and minus build a
                                                                // new Set, and assigning it to the MutableState is
                                                                // what triggers recomposition.
                                                                expandedThreads.value + it
                                                            }
                                                    },
                                                    onOpen = { uid, msgFolder ->
                                                        if (isDrafts) {
                                                            scope.launch {
                                                                viewModel.openDraftCompose(uid)?.let(
                                                                    onOpenDraft,
                                                                )
                                                            }
                                                        } else {
                                                            // Opens in the folder the header reports for the
                                                            // message; unlike Single rows, this path calls no
                                                            // markRead here.
                                                            onOpenMessage(msgFolder, uid)
                                                        }
                                                    },
                                                )
                                            }

                                            is ThreadRowItem.Group -> {
                                                // Rows for an expanded thread; the current folder is
                                                // passed along, and opening uses the folder each row
                                                // reports.
                                                ThreadedGroupRows(
                                                    group = row.group,
                                                    folder = folder,
                                                    onOpen = { uid, msgFolder ->
                                                        if (isDrafts) {
                                                            scope.launch {
                                                                viewModel.openDraftCompose(uid)?.let(
                                                                    onOpenDraft,
                                                                )
                                                            }
                                                        } else {
                                                            // Same open path as the header: the folder comes
                                                            // from the row, not from the current folder.
                                                            onOpenMessage(msgFolder, uid)
                                                        }
                                                    },
                                                )
                                            }

                                            is ThreadRowItem.Single -> {
                                                // A lone message that is not part of a thread, drawn
                                                // as a single swipeable row.
                                                Column {
                                                    // The open handler runs in scope so the view model
                                                    // calls can suspend; within one coroutine, markRead
                                                    // runs before onOpenMessage.
                                                    MessageRowSwipeable(
                                                        row.message,
                                                        folder,
                                                        onOpen = { uid ->
                                                            scope.launch {
                                                                if (isDrafts) {
                                                                    // openDraftCompose may return null, and then nothing
                                                                    // opens.
                                                                    viewModel.openDraftCompose(uid)?.let(onOpenDraft)
                                                                } else {
                                                                    // read by default; opting out lets a message stay unread.
                                                                    if (viewModel.autoMarkRead) {
                                                                        // Runs only when the autoMarkRead setting is on;
                                                                        // otherwise the message opens and stays unread.
                                                                        viewModel.markRead(uid)
                                                                    }
                                                                    // Always opens in the current folder, since threaded
                                                                    // rows come only from the folder list.
                                                                    onOpenMessage(folder, uid)
                                                                }
                                                            }
                                                        },
                                                    )
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Used for search hits, Drafts, or when threading is off. Keys
                                    // are uids, so each uid may appear only once in shown.
                                    items(
                                        items = shown,
                                        key = { it.uid },
                                        contentType = { "message" },
                                    ) {
                                        // Same open logic as a Single thread row: drafts go to
                                        // compose, other messages may be marked read and then
                                        // open.
                                        MessageRowSwipeable(
                                            it,
                                            folder,
                                            onOpen = { uid ->
                                                scope.launch {
                                                    if (isDrafts) {
                                                        // In Drafts a tap opens the composer instead of the
                                                        // message view; a null result opens nothing.
                                                        viewModel.openDraftCompose(uid)?.let(onOpenDraft)
                                                    } else {
                                                        // read by default; opting out lets a message stay unread.
                                                        if (viewModel.autoMarkRead) {
                                                            // Guarded by the same autoMarkRead setting as the
                                                            // threaded path.
                                                            viewModel.markRead(uid)
                                                        }
                                                        // Opens in the current folder, including
                                                        // single-folder search hits.
                                                        onOpenMessage(folder, uid)
                                                    }
                                                }
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
