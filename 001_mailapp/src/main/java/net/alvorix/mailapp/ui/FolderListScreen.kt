/*
 * Turns one nullable dialog state into the folder screen's create, rename or delete dialog, drawn
 * over a Scaffold built from helper pieces. The top bar and the refreshable list receive the
 * dialog, dialogText and dialogError holders as well. The rename confirm button passes dialogText
 * to renameFolder. On a null error it closes the dialog and shows a snackbar, and on any other
 * result it stores the message in dialogError. FolderRow draws one folder with its unread line and
 * a rename/delete menu.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.data.mail.MailFolder
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.ui.theme.sentinelGreen

/** The last segment of a folder name, split the way [MailViewModel.renameFolder] splits it. */
internal fun rawLeaf(n: String) = n.substringAfterLast(MailRules.delimiterOf(n))

/**
 * The folder list: account header, personal then shared folders, pull to refresh, and the
 * create, rename and delete dialogs. Opening a folder, composing and settings go to the caller.
 */
@Composable
fun FolderListScreen(
    viewModel: MailViewModel,
    onOpenFolder: (String) -> Unit,
    onCompose: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Kept across recompositions. The rename confirm button launches showSnackbar in it because
    // that call suspends and its result callback is not composable.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Null means no dialog is shown, and every dismiss request sets it back to null. The top bar
    // and list content also receive this holder.
    val dialog = remember { mutableStateOf<FolderDialog?>(null) }
    // One field value shared by the create and rename dialogs rather than held per dialog.
    val dialogText = remember { mutableStateOf("") }
    // Holds the message from the last failed folder action, shown inside whichever dialog is open.
    val dialogError = remember { mutableStateOf<String?>(null) }
    val tick = rememberHapticTick()
    // Resolved here because the result callbacks that show them run outside composition.
    val createdMsg = stringResource(R.string.folder_created)
    val renamedMsg = stringResource(R.string.folder_renamed)
    val deletedMsg = stringResource(R.string.folder_deleted)
    // The first visit loads the tree; coming back keeps what is held.
    LaunchedEffect(Unit) { if (viewModel.folders.isEmpty()) viewModel.loadFolders() }

    // FolderListPullToRefreshContent returns a function of the scaffold padding, so it is called
    // once to build that function and again with the padding.
    Scaffold(
        topBar = { FolderListScreenTopBar(viewModel, onOpenSettings, dialogText, dialogError, dialog) },
        snackbarHost = { FolderListScreenSnackbar(snackbar) },
        floatingActionButton = { FolderListScreenFab(tick, onCompose) },
        content = { padding ->
            FolderListPullToRefreshContent(viewModel, tick, onOpenFolder, dialogText, dialogError, dialog)(padding)
        },
    )

    // Binding d lets the Rename and Delete branches pass their specific dialog on. The rename
    // button casts it back to read its folder.
    when (val d = dialog.value) {
        // Create is matched by equality, while Rename and Delete are matched by type.
        FolderDialog.Create -> AlertDialog(
            onDismissRequest = { dialog.value = null },
            confirmButton = { CreateFolderButtonContent(viewModel, scope, createdMsg, dialogText, dialog, snackbar, dialogError)() },
            dismissButton = { DismissFolderDialogButtonContent(dialog)() },
            title = { Text(stringResource(R.string.folder_new_title)) },
            text = { FolderDialogFieldsContent(dialogText, dialogError)() },
        )
        is FolderDialog.Rename -> AlertDialog(
            onDismissRequest = { dialog.value = null },
            confirmButton = { FolderRenameConfirmButton(viewModel, d, scope, renamedMsg, dialogText, dialog, snackbar, dialogError) },
            dismissButton = { FolderRenameDismissButton(dialog) },
            title = { Text(stringResource(R.string.folder_rename_title)) },
            text = { FolderRenameFieldsContent(dialogText, dialogError) },
        )
        is FolderDialog.Delete -> AlertDialog(
            onDismissRequest = { dialog.value = null },
            confirmButton = { FolderDeleteConfirmButton(viewModel, d, scope, deletedMsg, dialog, snackbar, dialogError) },
            dismissButton = { FolderDialogCancelButton(dialog) },
            title = { FolderDeleteMessage(d) },
            text = { FolderDialogErrorContent(dialogError) },
        )
        // With no dialog chosen, nothing is drawn over the scaffold.
        null -> Unit
    }
}

/** One folder: its display name and unread count, with a menu to rename or delete it. */
@Composable
internal fun FolderRow(
    folder: MailFolder,
    modifier: Modifier,
    onClick: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    // Each row keeps its own flag, so opening one row's menu leaves the others closed.
    val menuOpen = remember { mutableStateOf(false) }
    // clickable comes before padding, so taps on the padded edges also open the folder.
    Row(
        modifier = modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 20.dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text column all the width the menu button leaves, which pins the
        // button to the end.
        Column(Modifier.weight(1f)) {
            Text(MailRules.displayName(folder.name, folder.attributes), style = MaterialTheme.typography.bodyLarge)
            // The count line is left out for a folder with nothing unread.
            if (folder.unreadCount > 0) {
                Text(
                    stringResource(R.string.unread_count, folder.unreadCount),
                    color = sentinelGreen,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // The Box anchors the dropdown at the button's position.
        Box {
            // The button only sets the flag. The menu closes through onDismissRequest, and
            // FolderRowMenuContent also receives the flag.
            IconButton(onClick = { menuOpen.value = true }) { FolderRowMoreIconContent(folder)() }
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                FolderRowMenuContent(onRename, onDelete, menuOpen)
            }
        }
    }
}
