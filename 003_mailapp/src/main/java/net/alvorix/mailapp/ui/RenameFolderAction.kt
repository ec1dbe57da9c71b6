/*
 * Opens the rename dialog for one folder, prefilling its text with rawLeaf of the folder name.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import net.alvorix.mailapp.data.mail.MailFolder

internal class RenameFolderAction(
  val folder: MailFolder,
  val dialogText: MutableState<String>,
  val dialogError: MutableState<String?>,
  val dialog: MutableState<FolderDialog?>,
) : Function0<Unit> {
  override operator fun invoke() {
    dialogText.value = rawLeaf(folder.name)
    dialogError.value = null
    // The dialog is set last, after the text and error are reset.
    dialog.value = FolderDialog.Rename(folder)
  }
}
