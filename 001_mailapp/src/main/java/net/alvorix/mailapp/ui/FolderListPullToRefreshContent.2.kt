package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.ui.theme.sentinelMuted

/**
 * Content of the folder list's pull-to-refresh box: the loading, error and empty states,
 * or the list of personal and shared folders.
 */
@Composable
private fun BoxScope.FolderListPullToRefreshContent(
    viewModel: MailViewModel,
    tick: () -> Unit,
    onOpenFolder: (String) -> Unit,
    dialog: MutableState<FolderDialog?>,
    dialogText: MutableState<String>,
    dialogError: MutableState<String>,
) {
    // Branch order matters: loading and error states take over only while no folders are held, so
    // a refresh that is loading or has failed keeps the existing list on screen.
    when {
        viewModel.foldersLoading && viewModel.folders.isEmpty() -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
        // An error with folders already loaded falls through to the list rather than replacing it.
        viewModel.foldersError != null && viewModel.folders.isEmpty() -> {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.error_title), style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(6.dp))
                    Text(viewModel.foldersError!!, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(14.dp))
                    // Retry calls loadFolders again, so the spinner branch shows while that load
                    // runs with the list still empty.
                    Button(onClick = { viewModel.loadFolders() }) { Text(stringResource(R.string.retry)) }
                }
            }
        }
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
            // Together with filterNot this splits the folders so each one lands in exactly one
            // section, keeping its order.
            val shared = viewModel.folders.filter { it.shared }
            LazyColumn(Modifier.fillMaxSize()) {
                item { FolderListHeader(viewModel) }
                if (viewModel.offline) item { OfflineBanner(viewModel) }
                // Keys are folder names and share one LazyColumn with the shared section, so names
                // must be unique across both lists or Compose throws on the duplicate key. Edit
                // pre-fills the name and clears the old error before opening the dialog.
                itemsIndexed(personal, key = { _, f -> f.name }) { i, f ->
                    FolderRow(
                        f, Modifier.listEntrance(i),
                        onClick = { tick(); onOpenFolder(f.name) },
                        onEdit = {
                            dialogText.value = f.name; dialogError.value = ""; dialog.value = FolderDialog.Edit(f)
                        },
                        onDelete = { dialog.value = FolderDialog.Delete(f) },
                    )
                }
                // The section label is left out when there are no shared folders.
                if (shared.isNotEmpty()) {
                    item { SectionLabel(stringResource(R.string.folders_shared_section)) }
                    itemsIndexed(shared, key = { _, f -> f.name }) { i, f ->
                        FolderRow(
                            f, Modifier.listEntrance(i),
                            onClick = { tick(); onOpenFolder(f.name) },
                            onEdit = {
                                dialogText.value = f.name; dialogError.value = ""; dialog.value = FolderDialog.Edit(f)
                            },
                            onDelete = { dialog.value = FolderDialog.Delete(f) },
                        )
                    }
                }
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}
