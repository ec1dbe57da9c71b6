/*
 * Places two buttons in the top app bar row: one opens the create-folder dialog, the other calls
 * onSettings directly.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TopAppBarActions(
    val onSettings: () -> Unit,
    val dialogText: MutableState<String>,
    val dialogError: MutableState<String?>,
    val dialog: MutableState<FolderDialog?>,
) {
  // scope: the top app bar's action row the buttons are placed in
  @Composable
  operator fun invoke(
    scope: RowScope,
  ) {
    // Text and error are cleared before the dialog is set, so the create dialog starts empty
    // instead of showing a name or error left from an earlier rename.
    IconButton(onClick = { dialogText.value = ""
        dialogError.value = null
        dialog.value = FolderDialog.Create}) {
      Icon(imageVector = Icons.Filled.Add, contentDescription = null)
    }
    IconButton(onClick = onSettings) {
      Icon(imageVector = Icons.Filled.Settings, contentDescription = null)
    }
  }
}
