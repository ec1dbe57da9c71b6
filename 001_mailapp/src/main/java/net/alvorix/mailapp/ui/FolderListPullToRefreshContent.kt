package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Wraps the folder list in pull-to-refresh and passes the shared dialog states down, so row and
 * card actions can open dialogs.
 */
internal class FolderListPullToRefreshContent(
    private val viewModel: MailViewModel,
    private val tick: () -> Unit,
    private val onOpenFolder: (String) -> Unit,
    private val dialogText: MutableState<String>,
    private val dialogError: MutableState<String?>,
    private val dialog: MutableState<FolderDialog?>,
) {

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The indicator shows while foldersLoading is true.
        val foldersLoading = viewModel.foldersLoading
        // The refresh callback is kept across recompositions until the view model changes.
        val onRefresh = remember(viewModel) { { viewModel.loadFolders() } }
        // fillMaxSize comes before the padding, so the box takes the full area and the list is
        // inset by the given padding.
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
