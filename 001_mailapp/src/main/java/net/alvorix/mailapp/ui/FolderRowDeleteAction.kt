/*
 * Click action for a folder row that opens the delete confirmation by setting the shared dialog
 * state to Delete.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import net.alvorix.mailapp.data.mail.MailFolder

internal class FolderRowDeleteAction(
    private val folder: MailFolder,
    private val dialog: MutableState<FolderDialog?>,
) : () -> Unit {

    override fun invoke() {
        dialog.value = FolderDialog.Delete(folder)
    }
}
