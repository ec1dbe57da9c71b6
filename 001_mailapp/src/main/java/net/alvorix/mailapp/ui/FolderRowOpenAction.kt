/*
 * Click action for a folder row that calls tick first, then passes the folder's full name to
 * onOpenFolder.
 */
package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.mail.MailFolder

internal class FolderRowOpenAction(
    private val tick: () -> Unit,
    private val onOpenFolder: (String) -> Unit,
    private val folder: MailFolder,
) : () -> Unit {

    override fun invoke() {
        tick()
        onOpenFolder(folder.name)
    }
}
