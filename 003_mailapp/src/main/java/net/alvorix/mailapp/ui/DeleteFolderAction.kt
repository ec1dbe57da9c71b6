/*
 * Opens the delete dialog for one folder by writing it into shared dialog state; it deletes
 * nothing itself.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import net.alvorix.mailapp.data.mail.MailFolder

internal class DeleteFolderAction(
  val folder: MailFolder,
  val dialog: MutableState<FolderDialog?>,
) : Function0<Unit> {
  override operator fun invoke() {
    dialog.value = FolderDialog.Delete(folder)
  }
}
