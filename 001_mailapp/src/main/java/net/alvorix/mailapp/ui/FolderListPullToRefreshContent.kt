/*
 * Builds the body of the folder list screen: a pull-to-refresh wrapper whose gesture reloads
 * folders through the view model, and inside it a state switch that shows a spinner, an error with
 * retry, an empty message or a lazy list. Both classes take the same view model, open callback and
 * three dialog state holders, and the outer one passes them on unchanged. The inner content reads
 * only view model fields, so it recomposes when they change. Rename and delete on a row write into
 * the shared dialog, text and error states and do not act on the folder directly.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.ui.theme.sentinelMuted

/**
 * Holds the screen's callbacks and dialog states and hands them on to a new
 * FolderListRefreshContent on each composition.
 */
internal class FolderListPullToRefreshContent(
    private val viewModel: MailViewModel,
    private val tick: () -> Unit,
    private val onOpenFolder: (String) -> Unit,
    private val dialogText: MutableState<String>,
    private val dialogError: MutableState<String?>,
    private val dialog: MutableState<FolderDialog?>,
) {

    /**
     * Ties the box's refresh indicator to foldersLoading, so it shows during any folder load, and
     * applies the scaffold padding before the inner content is invoked with the box's own scope.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(padding: PaddingValues) {
        val foldersLoading = viewModel.foldersLoading
        // The refresh callback is kept across recompositions until the view model changes.
        val onRefresh = remember(viewModel) { { viewModel.loadFolders() } }
        PullToRefreshBox(
            isRefreshing = foldersLoading,
            onRefresh = onRefresh,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            content = {
                FolderListRefreshContent(
                    viewModel = viewModel,
                    tick = tick,
                    onOpenFolder = onOpenFolder,
                    dialogText = dialogText,
                    dialogError = dialogError,
                    dialog = dialog,
                )(this)
            },
        )
    }
}

/**
 * Content of the folder list's pull-to-refresh box: the loading, error and empty states,
 * or the list of personal and shared folders.
 */
internal class FolderListRefreshContent(
    private val viewModel: MailViewModel,
    private val tick: () -> Unit,
    private val onOpenFolder: (String) -> Unit,
    private val dialogText: MutableState<String>,
    private val dialogError: MutableState<String?>,
    private val dialog: MutableState<FolderDialog?>,
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        // Branch order matters: the spinner and error screens appear only while the list is empty,
        // so a reload or failure with, say, 3 folders already loaded falls through to the list and
        // relies on the pull indicator instead.
        when {
            viewModel.foldersLoading && viewModel.folders.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
            viewModel.foldersError != null && viewModel.folders.isEmpty() -> {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(R.string.error_title), style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(6.dp))
                        // The !! relies on the non-null check in this branch's condition.
                        Text(viewModel.foldersError!!, color = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.height(14.dp))
                        // Retry calls the same loadFolders as the pull gesture.
                        Button(onClick = { viewModel.loadFolders() }) { Text(stringResource(R.string.retry)) }
                    }
                }
            }
            // Reached when the list is empty, no load is running and no error is set.
            viewModel.folders.isEmpty() -> {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(R.string.folders_empty_title), style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(6.dp))
                        Text(stringResource(R.string.folders_empty_hint), color = sentinelMuted)
                    }
                }
            }
            else -> {
                // Shared folders get their own section below the personal ones.
                val personal = viewModel.folders.filterNot { it.shared }
                // Both lists keep the view model's order, and each folder lands in exactly one of
                // them through its shared flag.
                val shared = viewModel.folders.filter { it.shared }
                LazyColumn(Modifier.fillMaxSize()) {
                    // The account item always comes first, followed by the saved-at banner only
                    // while viewModel.offline is true.
                    item { FolderListScreenAccountItem(viewModel) }
                    if (viewModel.offline) item { SavedAtItem(viewModel)(this) }
                    // Item keys are folder names and must be unique across the whole LazyColumn,
                    // shared section included. The entrance index i counts from 0 within each
                    // section, so the first shared folder gets listEntrance(0) again. Delete here
                    // clears dialogError before setting the dialog, and the standalone delete
                    // action classes do not clear it.
                    itemsIndexed(personal, key = { _, f -> f.name }) { i, f ->
                        FolderRow(
                            f, Modifier.listEntrance(i),
                            onClick = { tick(); onOpenFolder(f.name) },
                            onRename = FolderRowRenameAction(f, dialogText, dialogError, dialog),
                            onDelete = { dialogError.value = null; dialog.value = FolderDialog.Delete(f) },
                        )
                    }
                    // When no folder is shared, the header and shared rows are skipped, so no
                    // empty heading is drawn.
                    if (shared.isNotEmpty()) {
                        item { FolderListScreenSharedHeader(this) }
                        itemsIndexed(shared, key = { _, f -> f.name }) { i, f ->
                            FolderRow(
                                f, Modifier.listEntrance(i),
                                onClick = { tick(); onOpenFolder(f.name) },
                                onRename = FolderRowRenameAction(f, dialogText, dialogError, dialog),
                                onDelete = { dialogError.value = null; dialog.value = FolderDialog.Delete(f) },
                            )
                        }
                    }
                    // The bottom spacer is always the last item of the list.
                    item { FolderListScreenBottomSpacer(this) }
                }
            }
        }
    }
}
