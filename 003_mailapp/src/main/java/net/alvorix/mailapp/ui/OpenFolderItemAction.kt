/*
 * Same steps as OpenFolderAction: tick first, then onOpenFolder receives the folder's name.
 */
package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.mail.MailFolder

internal class OpenFolderItemAction(
  val tick: () -> Unit,
  val onOpenFolder: (String) -> Unit,
  val folder: MailFolder,
) : Function0<Unit> {
  override operator fun invoke() {
    tick()
    onOpenFolder(folder.name)
  }
}
