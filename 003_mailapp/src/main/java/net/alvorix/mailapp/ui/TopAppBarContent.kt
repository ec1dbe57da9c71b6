package net.alvorix.mailapp.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TopAppBarContent(
  val viewModel: MailViewModel,
  val onSettings: () -> Unit,
  val dialogText: MutableState<String>,
  val dialogError: MutableState<String?>,
  val dialog: MutableState<FolderDialog?>,
) {
  /**
   * TopAppBar is an experimental Material 3 API, so this opt-in is required to call it.
   */
  @OptIn(ExperimentalMaterial3Api::class)
  @Composable
  operator fun invoke() {
    // The view model supplies the title, and the same three dialog states go to TopAppBarActions,
    // whose buttons then open folder dialogs; this in actions is the row scope it is given.
    TopAppBar(title = { FolderListTitleContent(viewModel) }, 
        actions = { TopAppBarActions(onSettings, dialogText, dialogError, dialog)(this) }, 
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background))
  }
}
