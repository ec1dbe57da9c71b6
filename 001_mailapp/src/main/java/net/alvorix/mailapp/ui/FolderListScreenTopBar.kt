/*
 * Builds the folder list's top app bar, titled from the view model, with its background set to the
 * screen's background colour.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material3.ExperimentalMaterial3Api

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FolderListScreenTopBar(
    viewModel: MailViewModel,
    onSettings: () -> Unit,
    dialogText: MutableState<String>,
    dialogError: MutableState<String?>,
    dialog: MutableState<FolderDialog?>,
) {
    // The three dialog states pass straight through to the actions, so the caller owns them and
    // sees the values the add button writes.
    TopAppBar(
        title = { FolderListTitleContent(viewModel) },
        actions = {
            FolderListScreenTopAppBarActions(onSettings, dialogText, dialogError, dialog)
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background,
        ),
    )
}
