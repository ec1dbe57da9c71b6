/*
 * Picks what the message list area shows: a spinner, an error with a retry button, an empty-state
 * text, or a lazy list of message rows. All screen state comes in as MutableState holders owned by
 * the caller, so reads in invoke recompose on change, and the row callbacks write results back
 * from coroutines on the given scope. With a search filter active the rows are flat and keyed by
 * folder and uid; otherwise Threading.group bundles them and threads of several messages expand
 * through expandedThreads. Every row follows the same path: load through viewModel, then open a
 * draft or message, merge a loaded thread into the shown list, or archive or delete with an undo
 * snackbar and a reload.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.alvorix.mailapp.data.mail.AllFolderSearch
import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.data.mail.Threading
import net.alvorix.mailapp.ui.theme.SentinelMuted

/**
 * Holds no state of its own; every value it reads or writes lives in the constructor's holders and
 * callbacks, so two instances built on the same holders show and change the same list.
 */
class MessageListScreenBoxContent internal constructor(
    private val viewModel: MailViewModel,
    private val folder: String,
    private val scope: CoroutineScope,
    private val onOpenDraft: (ComposeModel) -> Unit,
    private val onOpenMessage: (String, Long) -> Unit,
    private val archivedLabel: String,
    private val trashedLabel: String,
    private val undoLabel: String,
    private val isDrafts: Boolean,
    private val searchResults: MutableState<List<MailSummary>?>,
    private val messages: MutableState<List<MailSummary>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val refreshing: MutableState<Boolean>,
    private val searchAllResult: MutableState<AllFolderSearch?>,
    private val query: MutableState<String>,
    private val searchAllFolders: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val pending: MutableState<PendingSwipe?>,
    private val expandedThreads: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // A non-null searchResults wins even when it is empty, so an active filter that matched
        // nothing yields an empty list here and the folder's messages are not shown.
        val shown: List<MailSummary> = searchResults.value ?: messages.value
        // The spinner only replaces the list when nothing is shown; rows already shown stay
        // visible while a load runs.
        if (loading.value && shown.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (error.value != null && shown.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Filled.CloudOff,
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                        tint = SentinelMuted
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = error.value!!,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.height(20.dp))
                    // Setting loading first means the next composition takes the spinner branch,
                    // because loading is tested before error while the list is empty.
                    Button(onClick = {
                        loading.value = true
                        reload(scope, viewModel, folder, error, messages, loading, refreshing, true)
                    }) {
                        Text("Retry")
                    }
                }
            }
        } else if (shown.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A non-null searchAllResult selects the search wording, with the current
                    // query text placed into the body string.
                    if (searchAllResult.value != null) {
                        Text(stringResource(R.string.search_none), style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(6.dp))
                        Text(stringResource(R.string.search_none_body, query.value), color = SentinelMuted)
                    } else {
                        // Chooses the no-results text when a filter is active and the not-yet text
                        // otherwise.
                        Text(
                            stringResource(if (searchResults.value != null) R.string.list_none_search else R.string.list_none_yet),
                            color = SentinelMuted
                        )
                    }
                }
            }
        } else {
            // The item lambdas built below are the composable parts; the helper itself only adds
            // entries to this scope.
            LazyColumn(Modifier.fillMaxSize()) {
                lazyColumnContent(shown, this)
            }
        }
    }

    /**
     * Adds, in order, an optional cache notice, an optional all-folder search notice, the message
     * entries for the current mode, and a closing spacer.
     */
    private fun lazyColumnContent(shown: List<MailSummary>, lazyColumn: LazyListScope) {
        // The cache notice is only added in folder view; while a filter is active it never
        // appears.
        if (viewModel.listFromCache && searchResults.value == null) {
            lazyColumn.item {
                CachedListNotice(viewModel, folder)
            }
        }

        // Copied to a local so the captured value is a smart-cast non-null one inside the item
        // lambda.
        val allResult = searchAllResult.value
        if (allResult != null) {
            lazyColumn.item {
                AllFolderSearchNotice(allResult)
            }
        }

        // The mode follows searchResults being non-null, not whether the query text is empty.
        if (searchResults.value != null) {
            // A filter flattens the threads into plain results.
            lazyColumn.itemsIndexed(shown, key = { _, s -> "${s.folderName}|${s.uid}" }) { index, summary ->
                val sourceFolder = summary.folderName.ifBlank { folder }
                // Rows from an all-folder search carry their own folder; a blank folderName falls
                // back to the screen's folder, so with folder "Drafts" and folderName "" both the
                // source folder and the drafts test use "Drafts".
                val groupDrafts = MailRules.isDraftsFolder(summary.folderName.ifBlank { folder })
                // The folder label is only passed when searching across folders, where rows from
                // different folders are mixed.
                val context = if (searchAllFolders.value) {
                    MailRules.displayName(summary.folderName.ifBlank { folder })
                } else {
                    null
                }
                MessageRow(
                    summary   = summary,
                    folder    = sourceFolder,
                    isDrafts  = groupDrafts,
                    modifier  = Modifier.listEntrance(index),
                    context   = context,
                    onOpen    = {
                        val keepIt = summary.folderName.isBlank() || summary.folderName == folder
                        if (keepIt && groupDrafts && summary.bodyPlain.isNullOrBlank()) {
                            // A draft from the current folder with no plain body opens straight in
                            // the editor from its messageId, with the screen's folder as
                            // prefetchFolder, without loading the full message here first.
                            onOpenDraft(ComposeModel(folder, summary.messageId, prefetchFolder = folder))
                        } else {
                            // The previous error is cleared before the load so a failure from an
                            // earlier tap does not linger next to a later success.
                            scope.launch {
                                error.value = null
                                val full = viewModel.loadFull(summary)
                                if (full != null) {
                                    // Only a draft that lives in the screen's folder opens in the
                                    // editor; a draft found in another folder opens in the message
                                    // view under its own source folder.
                                    if (keepIt && groupDrafts) {
                                        onOpenDraft(viewModel.toComposeModel(full, folder))
                                    } else {
                                        onOpenMessage(sourceFolder, full.uid)
                                    }
                                } else {
                                    error.value = "Couldn't load message"
                                }
                            }
                        }
                    },
                    onOpenThread = {
                        scope.launch {
                            error.value = null
                            val thread = viewModel.loadThread(summary)
                            // A null result and an empty list are both reported as a failure.
                            if (thread == null || thread.isEmpty()) {
                                error.value = "Couldn't load thread"
                            } else {
                                // The current list is read again when the load completes, not
                                // taken from the captured rows, so changes made while it ran are
                                // kept. With current uids 1, 2 and thread uids 2, 3, only 3 is
                                // appended, giving 1, 2, 3.
                                val current = searchResults.value ?: messages.value
                                val merged = current + thread.filter { t -> current.none { it.uid == t.uid } }
                                // The merged list goes back into whichever holder is being shown,
                                // so a thread opened during a search extends the search results
                                // and not the folder list.
                                if (searchResults.value != null) searchResults.value = merged
                                else messages.value = merged
                            }
                        }
                    },
                    onSwiped = {
                        scope.launch {
                            // The move runs against the row's source folder; a null label means it
                            // failed, and the row is left as it was.
                            val label = viewModel.archiveOrDelete(listOf(summary), sourceFolder)
                            if (label == null) {
                                error.value = "Couldn't move message"
                            } else {
                                // The pending swipe is cleared before the snackbar suspends, so
                                // the swipe state does not outlive the move.
                                pending.value = null

                                // showSnackbar suspends until the user taps undo, dismisses it, or
                                // the short duration ends.
                                val result = snackbar.showSnackbar(
                                    message         = label,
                                    actionLabel     = undoLabel,
                                    duration        = SnackbarDuration.Short,
                                    withDismissAction = true,
                                )

                                // Only a tap on the undo action reverts the move; the third
                                // argument is true when the returned label equals trashedLabel.
                                if (result == SnackbarResult.ActionPerformed) {
                                    viewModel.undo(listOf(summary), sourceFolder, label == trashedLabel)
                                } else {
                                    // After a dismissal or timeout, the screen's folder is
                                    // reloaded, not the row's source folder.
                                    reload(scope, viewModel, folder, error, messages, loading, refreshing, true)
                                }
                            }
                        }
                    }
                )
            }
        } else {
            // Folder view: messages are threaded. Singles render flat.
            val threads = Threading.group(shown)
            // Each thread gets a "thread|" key from the group key, so a thread keeps its
            // composition and position tracking across reloads and merges.
            lazyColumn.itemsIndexed(threads, key = { _, g -> "thread|${g.key}" }) { index, group ->
                if (group.count == 1) {
                    // A one-message thread is drawn as a plain row, with no thread count or
                    // expander.
                    val summary = group.latest
                    MessageRow(
                        summary   = summary,
                        folder    = folder,
                        isDrafts  = isDrafts,
                        modifier  = Modifier.listEntrance(index),
                        onOpen    = {
                            if (isDrafts && summary.bodyPlain.isNullOrBlank()) {
                                // In folder view the drafts test uses the screen's isDrafts flag,
                                // not the row's own folder.
                                onOpenDraft(ComposeModel(folder, summary.messageId, prefetchFolder = folder))
                            } else {
                                scope.launch {
                                    error.value = null
                                    val full = viewModel.loadFull(summary)
                                    if (full != null) {
                                        // A loaded draft goes to the editor through
                                        // toComposeModel; any other message opens by folder and
                                        // uid.
                                        if (isDrafts) onOpenDraft(viewModel.toComposeModel(full, folder))
                                        else onOpenMessage(folder, full.uid)
                                    } else {
                                        error.value = "Couldn't load message"
                                    }
                                }
                            }
                        },
                        onOpenThread = {
                            scope.launch {
                                error.value = null
                                val thread = viewModel.loadThread(summary)
                                if (thread == null || thread.isEmpty()) {
                                    // A null result and an empty list are both reported as a
                                    // failure.
                                    error.value = "Couldn't load thread"
                                } else {
                                    val current = searchResults.value ?: messages.value
                                    val merged = current + thread.filter { t -> current.none { it.uid == t.uid } }
                                    if (searchResults.value != null) searchResults.value = merged
                                    else messages.value = merged
                                }
                            }
                        },
                        onSwiped = {
                            scope.launch {
                                // Folder view moves the message out of the screen's folder, since
                                // every row here belongs to it.
                                val label = viewModel.archiveOrDelete(listOf(summary), folder)
                                if (label == null) {
                                    error.value = "Couldn't move message"
                                } else {
                                    pending.value = null

                                    val result = snackbar.showSnackbar(
                                        message         = label,
                                        actionLabel     = undoLabel,
                                        duration        = SnackbarDuration.Short,
                                        withDismissAction = true,
                                    )

                                    // Only a tap on the undo action reverts the move; anything
                                    // else reloads the folder to match the server.
                                    if (result == SnackbarResult.ActionPerformed) {
                                        viewModel.undo(listOf(summary), folder, label == trashedLabel)
                                    } else {
                                        reload(scope, viewModel, folder, error, messages, loading, refreshing, true)
                                    }
                                }
                            }
                        }
                    )
                } else {
                    // Expansion is looked up by group key, so it stays with the thread when its
                    // position changes.
                    val expanded = group.key in expandedThreads.value
                    Column {
                        // The newest message is the card; the thread's other
                        // members reveal beneath it with the expander.
                        MessageRow(
                            summary          = group.latest,
                            folder           = folder,
                            isDrafts         = isDrafts,
                            modifier         = Modifier.listEntrance(index),
                            threadSize       = group.count,
                            threadExpanded   = expanded,
                            onToggleExpanded = {
                                expandedThreads.value = if (expanded) {
                                    // Set minus and plus return a new Set, which gives the state a
                                    // new value and recomposes; toggling key b on a set holding a
                                    // gives a set holding a and b, and toggling again gives back
                                    // a.
                                    expandedThreads.value - group.key
                                } else {
                                    expandedThreads.value + group.key
                                }
                            },
                            onOpen = {
                                    if (isDrafts && group.latest.bodyPlain.isNullOrBlank()) {
                                        // The card acts on group.latest alone: opening, loading
                                        // the thread and swiping all pass that single message.
                                        onOpenDraft(ComposeModel(folder, group.latest.messageId, prefetchFolder = folder))
                                    } else {
                                        scope.launch {
                                            error.value = null
                                            // The error is cleared, then the newest message is
                                            // loaded in full; null reports the load failure.
                                            val full = viewModel.loadFull(group.latest)
                                            if (full != null) {
                                                if (isDrafts) onOpenDraft(viewModel.toComposeModel(full, folder))
                                                else onOpenMessage(folder, full.uid)
                                            } else {
                                                error.value = "Couldn't load message"
                                            }
                                        }
                                    }
                                },
                            onOpenThread = {
                                scope.launch {
                                    error.value = null
                                    // Loading the thread from the card merges its messages into
                                    // the shown list with the same uid check as the single rows.
                                    val thread = viewModel.loadThread(group.latest)
                                    if (thread == null || thread.isEmpty()) {
                                        error.value = "Couldn't load thread"
                                    } else {
                                        val current = searchResults.value ?: messages.value
                                        val merged = current + thread.filter { t -> current.none { it.uid == t.uid } }
                                        if (searchResults.value != null) searchResults.value = merged
                                        else messages.value = merged
                                    }
                                }
                            },
                            onSwiped = {
                                    scope.launch {
                                        // A swipe on the card moves only the newest message, not
                                        // the whole thread.
                                        val label = viewModel.archiveOrDelete(listOf(group.latest), folder)
                                        if (label == null) {
                                            error.value = "Couldn't move message"
                                        } else {
                                            pending.value = null

                                            val result = snackbar.showSnackbar(
                                                message         = label,
                                                actionLabel     = undoLabel,
                                                duration        = SnackbarDuration.Short,
                                                withDismissAction = true,
                                            )

                                            if (result == SnackbarResult.ActionPerformed) {
                                                // Undo restores that single message; the third
                                                // argument is true when the returned label equals
                                                // trashedLabel.
                                                viewModel.undo(listOf(group.latest), folder, label == trashedLabel)
                                            } else {
                                                reload(scope, viewModel, folder, error, messages, loading, refreshing, true)
                                            }
                                        }
                                    }
                                }
                        )
                        // Member rows are only composed while expanded; collapsing removes them
                        // from the item.
                        if (expanded) {
                            // drop(1) leaves out the first entry of members; the rest are listed
                            // below the card in their stored order.
                            for (member in group.members.drop(1)) {
                                // Member rows are indented 28dp and get no entrance animation or
                                // thread controls, but keep the open, thread and swipe actions.
                                MessageRow(
                                    summary       = member,
                                    folder        = folder,
                                    isDrafts      = isDrafts,
                                    modifier      = Modifier.padding(start = 28.dp),
                                    onOpen        = {
                                            if (isDrafts && member.bodyPlain.isNullOrBlank()) onOpenDraft(ComposeModel(folder, member.messageId, prefetchFolder = folder))
                                            else scope.launch {
                                                // The error is cleared before loading the member in
                                                // full.
                                                error.value = null
                                                val full = viewModel.loadFull(member)
                                                if (full != null) {
                                                    if (isDrafts) onOpenDraft(viewModel.toComposeModel(full, folder))
                                                    else onOpenMessage(folder, full.uid)
                                                } else {
                                                    error.value = "Couldn't load message"
                                                }
                                            }
                                        },
                                    onOpenThread = {
                                        scope.launch {
                                            error.value = null
                                            // Loading the thread from a member merges by uid into
                                            // whichever list is shown, as the other rows do.
                                            val thread = viewModel.loadThread(member)
                                            if (thread == null || thread.isEmpty()) {
                                                error.value = "Couldn't load thread"
                                            } else {
                                                val current = searchResults.value ?: messages.value
                                                val merged = current + thread.filter { t -> current.none { it.uid == t.uid } }
                                                if (searchResults.value != null) searchResults.value = merged
                                                else messages.value = merged
                                            }
                                        }
                                    },
                                    onSwiped      = {
                                        scope.launch {
                                            // A swipe on a member moves just that message out of
                                            // the screen's folder.
                                            val label = viewModel.archiveOrDelete(listOf(member), folder)
                                            if (label == null) {
                                                error.value = "Couldn't move message"
                                            } else {
                                                pending.value = null

                                                val result = snackbar.showSnackbar(
                                                    message           = label,
                                                    actionLabel       = undoLabel,
                                                    duration          = SnackbarDuration.Short,
                                                    withDismissAction = true,
                                                )

                                                // Undo reverts only this member; otherwise the
                                                // folder is reloaded.
                                                if (result == SnackbarResult.ActionPerformed) {
                                                    viewModel.undo(listOf(member), folder, label == trashedLabel)
                                                } else {
                                                    reload(scope, viewModel, folder, error, messages, loading, refreshing, true)
                                                }
                                            }
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        // Adds 80dp of empty space after the last entry in both modes, including when searching.
        lazyColumn.item {
            Spacer(Modifier.height(80.dp))
        }
    }
}
