/*
 * Shows one mail folder as a list with search, subject-grouped threads, star toggling and
 * swipe-to-archive or swipe-to-delete with undo. All screen state lives in remembered Compose
 * state inside MessageListScreen, and every change to it runs as a coroutine in the screen's
 * scope. Folder loads fill messages and searches fill searchResults; the list on screen is
 * searchResults when set, otherwise messages. That list is grouped into threads and drawn by
 * MessageRow, which reports taps, stars and swipes back to local functions that call
 * MailViewModel. A swipe first drops the row locally, then waits on the snackbar, and only then
 * calls the server.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.alvorix.mailapp.data.mail.AllFolderSearch
import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.data.mail.SearchFilter
import net.alvorix.mailapp.ui.theme.sentinelMuted

/**
 * Holds all list, search, thread and swipe state for the folder passed in, and hands navigation
 * out through the callbacks. Folder names come from each summary's folderName, or from folder when
 * that is blank.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageListScreen(
    viewModel: MailViewModel,
    folder: String,
    onBack: () -> Unit,
    onOpenMessage: (String, Long) -> Unit,
    onCompose: () -> Unit,
    onOpenDraft: (ComposeModel) -> Unit,
) {
    // Tied to the composition, so leaving the screen cancels every job launched here; the swipe
    // flow depends on that cancellation.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // The folder list: reload replaces it, swipes remove rows from it and star toggles patch it in
    // place.
    var messages by remember { mutableStateOf(emptyList<MailSummary>()) }
    // Starts true so the first frame shows the spinner until either the saved copy or the fetched
    // page arrives.
    var loading by remember { mutableStateOf(true) }
    // Kept apart from loading so a pull-to-refresh shows only the pull indicator and never the
    // full-screen spinner.
    var refreshing by remember { mutableStateOf(false) }
    // Shown above the list. Only reload clears it, so an error from a search or swipe stays until
    // the next load.
    var error by remember { mutableStateOf<String?>(null) }
    var searching by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Null means no search is active. Any non-null value, even an empty list, replaces the folder
    // list on screen.
    var searchResults by remember { mutableStateOf<List<MailSummary>?>(null) }
    var searchAllFolders by remember { mutableStateOf(false) }
    // Non-null only after an all-folder search. It also turns on the per-row folder label and the
    // summary item.
    var searchAllResult by remember { mutableStateOf<AllFolderSearch?>(null) }
    var searchFilter by remember { mutableStateOf(SearchFilter.ALL) }
    // Subjects of the threads that show every message. Because the keys are subjects, an expanded
    // thread stays expanded across reloads.
    var expandedThreads by remember { mutableStateOf(emptySet<String>()) }
    // The swipe that is still waiting on its snackbar. It is set after the job is launched and
    // cleared once the snackbar resolves.
    var pending by remember { mutableStateOf<PendingSwipe?>(null) }
    // In the drafts folder a tap opens the draft editor instead of the message, and the archive
    // swipe is turned off.
    val isDrafts = MailRules.isDraftsFolder(folder)

    // Sets only the flag that matches force, and resets that same flag in finally whether the load
    // succeeds or fails.
    fun reload(force: Boolean) {
        scope.launch {
            if (force) {
                refreshing = true
            } else {
                loading = true
            }
            // Clears any earlier error so a successful retry hides it. The callback passed to
            // loadMessages also drops the spinner early once the saved copy is applied.
            error = null
            try {
                // Always fetches the newest page. The saved copy is shown first while the list is
                // still empty.
                messages = viewModel.loadMessages(folder, force) { saved ->
                    if (messages.isEmpty()) { messages = saved; loading = false }
                }
            } catch (e: Exception) {
                // On failure the rows already shown stay as they were; only the error text is set.
                error = MailViewModel.friendlyError(e)
            } finally {
                if (force) {
                    refreshing = false
                } else {
                    loading = false
                }
            }
        }
    }

    // A caller can pass the text directly as override; otherwise the current query is used. The
    // text is trimmed, so "  " becomes "" and returns before the history is recorded or anything
    // is searched.
    fun runSearch(override: String? = null) {
        val q = (override ?: query).trim()
        if (q.isEmpty()) return
        // Record the query in the search history.
        viewModel.recordSearch(q)
        scope.launch {
            loading = true
            try {
                // Reads the checkbox at the moment of the call. Both branches write to
                // searchResults, so the list draws both kinds of result the same way.
                if (searchAllFolders) {
                    val result = viewModel.searchAll(q, searchFilter)
                    searchAllResult = result
                    searchResults = result.results
                } else {
                    // Clearing this removes the folder labels and the summary item left over from
                    // an earlier all-folder search.
                    searchAllResult = null
                    // Search only this folder.
                    searchResults =
                        viewModel.search(folder, q, searchFilter)
                }
            } catch (e: Exception) {
                error = MailViewModel.friendlyError(e)
            } finally {
                // Uses the shared loading flag, so the spinner shows during a search only while
                // the list on screen is empty.
                loading = false
            }
        }
    }

    // Runs on first composition and again whenever folder changes. reload launches in the screen
    // scope, so a key change does not cancel a load already in flight.
    LaunchedEffect(folder) {
        reload(false)
    }
    // While the list comes from the cache, refresh from the network after a pause.
    LaunchedEffect(viewModel.listFromCache) {
        // The effect restarts whenever listFromCache changes. A switch to false cancels a pending
        // delay, and the second check skips the refresh if a load has already replaced the cached
        // list during the 20-second wait.
        if (viewModel.listFromCache) {
            delay(20_000L)
            if (viewModel.listFromCache) {
                reload(true)
            }
        }
    }

    // Resolved during composition, because the snackbar coroutine cannot call a composable to look
    // the strings up.
    val archivedLabel = stringResource(R.string.archived_snackbar)
    val trashedLabel = stringResource(R.string.deleted_snackbar)
    val undoLabel = stringResource(R.string.undo)
    // Called in the compose button's click before onCompose.
    val tick = rememberHapticTick()

    // The new value is the opposite of the starred state captured when the row was drawn. Both
    // lists are patched only after setStarred returns, so a failure leaves the star as it was and
    // shows the error.
    fun toggleStar(summary: MailSummary) {
        scope.launch {
            try {
                val flagged = !summary.starred
                viewModel.setStarred(summary.folderName.ifBlank { folder }, summary.uid, flagged)
                // Matches on uid alone, since messages holds one folder; searchResults is patched
                // the same way and stays null when no search is shown.
                messages = messages.map { if (it.uid == summary.uid) it.copy(starred = flagged) else it }
                searchResults = searchResults?.map {
                    if (it.uid == summary.uid) it.copy(starred = flagged) else it
                }
            } catch (e: Exception) {
                error = MailViewModel.friendlyError(e)
            }
        }
    }

    // Removes the row from the list before any server call, so the swipe shows at once. The
    // archive or delete runs only after the snackbar closes without Undo, or when the screen is
    // left before that. Undo sends nothing to the server; it just reloads so the row comes back,
    // and puts back the search results shown at the swipe.
    fun scheduleSwipe(summary: MailSummary, kind: PendingSwipe.Kind) {
        // Remove the row locally before the server call.
        messages = messages.filterNot { it.uid == summary.uid }
        // Snapshot of the results as shown at the swipe, so Undo can put them back after the row
        // has been removed.
        val shownResults = searchResults
        // Search rows are matched on both uid and folderName because an all-folder result can hold
        // equal uids from different folders.
        searchResults = shownResults?.filterNot { it.uid == summary.uid && it.folderName == summary.folderName }
        // The snackbar and the server call run in this job, so the swipe gesture returns at once.
        val job = scope.launch {
            val result = try {
                // Suspends until Undo is tapped, the Short duration runs out, or the snackbar is
                // dismissed.
                snackbar.showSnackbar(
                    message = when (kind) {
                        PendingSwipe.Kind.ARCHIVE -> archivedLabel
                        PendingSwipe.Kind.DELETE -> trashedLabel
                    },
                    actionLabel = undoLabel,
                    duration = SnackbarDuration.Short,
                )
            } catch (e: CancellationException) {
                // Leaving the screen cancels its scope and closes the snackbar without Undo.
                SnackbarResult.Dismissed
            }
            // Cleared whatever the outcome, before either branch runs.
            pending = null
            // Undo puts the snapshot back only while a search is still open; if the search was
            // closed meanwhile, searchResults stays null. reload then brings the row back into
            // messages.
            if (result == SnackbarResult.ActionPerformed) {
                if (searchResults != null) searchResults = shownResults
                reload(false)
            } else {
                try {
                    // NonCancellable lets the archive or delete finish even when leaving the
                    // screen has already cancelled this job.
                    withContext(NonCancellable) {
                        when (kind) {
                            PendingSwipe.Kind.ARCHIVE -> viewModel.archive(summary.folderName.ifBlank { folder }, summary.uid)
                            PendingSwipe.Kind.DELETE -> viewModel.delete(summary.folderName.ifBlank { folder }, summary.uid)
                        }
                    }
                } catch (e: Exception) {
                    // On a server failure the row was already gone locally, so reloading is what
                    // brings it back along with the error.
                    error = MailViewModel.friendlyError(e)
                    reload(false)
                }
            }
        }
        // Stores the swipe with its job once the job is launched; the job clears the field again
        // when the snackbar resolves.
        pending = PendingSwipe(summary, kind, job)
    }

    // Drafts are fetched by uid and handed to onOpenDraft as a ComposeModel. Any other message is
    // passed to onOpenMessage as folder plus uid.
    fun openSummary(summary: MailSummary) {
        if (isDrafts) {
            scope.launch {
                try {
                    val model: ComposeModel? = viewModel.openDraft(summary.uid)
                    if (model == null) {
                        // A null draft is reported through the same friendlyError path as a thrown
                        // exception.
                        error = MailViewModel.friendlyError(IllegalStateException())
                    } else {
                        onOpenDraft(model)
                    }
                } catch (ex: Exception) {
                    error = MailViewModel.friendlyError(ex)
                }
            }
        } else {
            onOpenMessage(summary.folderName.ifBlank { folder }, summary.uid)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(folder, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            if (searching) {
                                // Closing search clears both result fields, so the list falls back
                                // to messages and the folder labels disappear. The query and the
                                // filter are kept for the next time search opens.
                                searchResults = null
                                searchAllResult = null
                            }
                            searching = !searching
                        },
                    ) {
                        Icon(
                            imageVector = if (searching) Icons.Filled.Close else Icons.Filled.Search,
                            contentDescription = if (searching) "Close search" else "Search",
                        )
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            FloatingActionButton(
                onClick = {
                    tick()
                    onCompose()
                },
            ) {
                Icon(Icons.Filled.Edit, contentDescription = "Compose")
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (searching) {
                // The keyboard's Search action runs runSearch with whatever the field holds.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { runSearch() }),
                )
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Changing the checkbox re-runs the search at once; with a blank query
                    // runSearch returns and nothing is fetched.
                    Checkbox(
                        checked = searchAllFolders,
                        onCheckedChange = {
                            searchAllFolders = it
                            runSearch()
                        },
                    )
                    Text("All folders", style = MaterialTheme.typography.labelMedium)
                }
                Row(Modifier.padding(horizontal = 16.dp)) {
                    // One chip for each SearchFilter value, labelled with its enum name. Picking a
                    // chip selects it and re-runs the search.
                    SearchFilter.values().forEach { filter ->
                        FilterChip(
                            selected = searchFilter == filter,
                            onClick = {
                                searchFilter = filter
                                runSearch()
                            },
                            label = { Text(filter.name) },
                            modifier = Modifier.padding(end = 4.dp),
                        )
                    }
                }
                // With an empty query, the 4 most recent searches show as chips that re-run them.
                if (query.isBlank() && viewModel.recentSearches.isNotEmpty()) {
                    Text(
                        stringResource(R.string.recent_searches),
                        color = sentinelMuted,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(start = 16.dp, top = 8.dp),
                    )
                    Row(Modifier.padding(horizontal = 16.dp)) {
                        // A tap fills the field and passes the same text as override, so the
                        // search runs on exactly that entry.
                        viewModel.recentSearches.take(4).forEach { recent ->
                            FilterChip(
                                selected = false,
                                onClick = {
                                    query = recent
                                    runSearch(recent)
                                },
                                label = { RecentLabel(recent) },
                                modifier = Modifier.padding(end = 4.dp),
                            )
                        }
                    }
                }
            }
            // Drawn above the list, so an error and rows can show at the same time.
            error?.let { message ->
                Text(
                    message,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(16.dp),
                )
            }
            // Search results win over the folder list whenever they are non-null.
            val list = searchResults ?: messages
            // The full-screen spinner shows only while loading with nothing to draw. With rows
            // present, for example from the saved copy, the list stays visible while the load
            // continues.
            if (loading && list.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // Pull-to-refresh always reloads the folder list. While search results are set
                // they stay on screen, because list prefers them.
                PullToRefreshBox(
                    isRefreshing = refreshing,
                    onRefresh = { reload(true) },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Messages sharing a subject form one thread.
                    val threads = list.groupBy { it.subject }.toList()
                    // Threads keep the order in which each subject first appears, since groupBy
                    // preserves insertion order; subjects A, B, A give thread A with 2 messages,
                    // then B with 1.
                    LazyColumn(Modifier.fillMaxSize()) {
                        // The saved-copy banner belongs to the folder view, never above results.
                        if (viewModel.listFromCache && searchResults == null) item { SavedAtItem(viewModel, folder) }
                        // Shown only after an all-folder search.
                        searchAllResult?.let { SearchSummaryItem(it) }
                        for ((threadKey, thread) in threads) {
                            val expanded = threadKey in expandedThreads
                            // A collapsed thread draws only its first message.
                            val rows = if (expanded) thread else thread.take(1)
                            // folderName/uid keeps keys unique when all-folder results hold the
                            // same uid in different folders.
                            items(rows, key = { "${it.folderName}/${it.uid}" }) { summary ->
                                val head = summary === thread.first()
                                MessageRow(
                                    summary = summary,
                                    rowFolder = summary.folderName.ifBlank { folder },
                                    isDrafts = isDrafts,
                                    folderLabel = if (searchAllResult != null) summary.folderName else null,
                                    threadCount = if (head) thread.size else 0,
                                    threadExpanded = expanded,
                                    onToggleThread = {
                                        expandedThreads = if (expanded) {
                                            // Expanding adds the subject key and collapsing
                                            // removes it. Every thread with the same subject
                                            // follows the same key.
                                            expandedThreads - threadKey
                                        } else {
                                            expandedThreads + threadKey
                                        }
                                    },
                                    onOpen = { openSummary(summary) },
                                    onToggleStar = { toggleStar(summary) },
                                    onSwipe = { kind -> scheduleSwipe(summary, kind) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One message row in the list. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("UnusedParameter")
private fun MessageRow(
    summary: MailSummary,
    rowFolder: String,
    isDrafts: Boolean,
    modifier: Modifier = Modifier,
    folderLabel: String? = null,
    threadCount: Int = 0,
    threadExpanded: Boolean = false,
    onToggleThread: (() -> Unit)? = null,
    onOpen: () -> Unit,
    onToggleStar: () -> Unit,
    onSwipe: (PendingSwipe.Kind) -> Unit,
) {
    // Start-to-end means archive and end-to-start means delete. Returning true lets the row settle
    // as dismissed, and it then disappears because scheduleSwipe has removed it from the list. Any
    // other value is refused.
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            when (value) {
                SwipeToDismissBoxValue.StartToEnd -> {
                    onSwipe(PendingSwipe.Kind.ARCHIVE)
                    true
                }
                SwipeToDismissBoxValue.EndToStart -> {
                    onSwipe(PendingSwipe.Kind.DELETE)
                    true
                }
                else -> false
            }
        },
    )
    Column(modifier = modifier) {
        // In drafts only end-to-start is enabled, so drafts can be deleted but not archived.
        SwipeToDismissBox(
            state = dismissState,
            enableDismissFromStartToEnd = !isDrafts,
            enableDismissFromEndToStart = true,
            backgroundContent = {
                val direction = dismissState.dismissDirection
                val color = when (direction) {
                    // Colour, icon and alignment all follow the current drag direction, so the
                    // icon sits on the side the row uncovers.
                    SwipeToDismissBoxValue.EndToStart -> MaterialTheme.colorScheme.error
                    SwipeToDismissBoxValue.StartToEnd -> MaterialTheme.colorScheme.tertiary
                    else -> Color.Transparent
                }
                val icon = when (direction) {
                    SwipeToDismissBoxValue.EndToStart -> Icons.Outlined.Delete
                    SwipeToDismissBoxValue.StartToEnd -> Icons.Outlined.Archive
                    else -> null
                }
                val align = when (direction) {
                    SwipeToDismissBoxValue.EndToStart -> Alignment.CenterEnd
                    SwipeToDismissBoxValue.StartToEnd -> Alignment.CenterStart
                    else -> Alignment.CenterStart
                }
                Box(
                    Modifier.fillMaxSize().background(color).padding(horizontal = 24.dp),
                    contentAlignment = align,
                ) {
                    // With no direction there is no icon, and the background stays transparent.
                    icon?.let { Icon(it, contentDescription = null, tint = Color.White) }
                }
            },
        ) {
            // The whole row opens the message. The star button inside it handles its own click.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable { onOpen() }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The star button only calls onToggleStar; the icon changes once the
                        // caller's list is patched.
                        IconButton(onClick = onToggleStar) {
                            Icon(
                                imageVector = if (summary.starred) {
                                    Icons.Filled.Star
                                } else {
                                    Icons.Outlined.StarOutline
                                },
                                contentDescription = if (summary.starred) {
                                    "Unstar"
                                } else {
                                    "Star"
                                },
                                tint = if (summary.starred) {
                                    MaterialTheme.colorScheme.tertiary
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                            )
                        }
                        // In drafts the sender is shown with a "Draft" prefix. Unread rows use
                        // SemiBold.
                        Text(
                            text = if (isDrafts) {
                                "Draft · ${summary.from}"
                            } else {
                                summary.from
                            },
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = if (!summary.unread) FontWeight.Normal else FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // Appears only when threadCount is above 1, which only the first row of a
                        // thread can have. It turns 90 degrees when the thread is expanded.
                        if (threadCount > 1) {
                            val rotation = if (threadExpanded) 90f else 0f
                            IconButton(
                                onClick = { onToggleThread?.invoke() },
                            ) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                    contentDescription = if (threadExpanded) {
                                        "Collapse thread"
                                    } else {
                                        "Expand thread"
                                    },
                                    modifier = Modifier.rotate(rotation),
                                )
                            }
                        }
                        Text(
                            text = summary.dateText,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // The subject uses Medium weight when unread, one step lighter than the sender
                    // line.
                    Text(
                        text = summary.subject,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = if (!summary.unread) FontWeight.Normal else FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (threadCount > 1) {
                            // Badge with the thread's message count, shown only on the first row
                            // of the thread.
                            Box(
                                modifier = Modifier
                                    .padding(horizontal = 4.dp)
                                    .clip(MaterialTheme.shapes.small)
                                    .background(MaterialTheme.colorScheme.primaryContainer)
                                    .padding(horizontal = 4.dp, vertical = 1.dp),
                            ) {
                                Text(
                                    text = "💬 $threadCount",
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        // Non-null only for all-folder search results, so the folder name is shown
                        // only there.
                        folderLabel?.let { label ->
                            Text(
                                text = label,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                        // Appends an attachment marker after the folder label when the message has
                        // attachments.
                        if (summary.hasAttachments) {
                            Text(
                                text = " · 📎 attachment",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }
            }
        }
        // Sits outside the swipe box, so it stays in place while the row above it is dragged.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f))
    }
}
