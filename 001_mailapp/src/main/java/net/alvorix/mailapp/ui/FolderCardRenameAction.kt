/*
 * Click action for a folder card that prepares a rename: it fills the text from rawLeaf of the
 * name, clears old errors, then sets the dialog state last.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import net.alvorix.mailapp.data.mail.MailFolder

internal class FolderCardRenameAction(
    private val folder: MailFolder,
    private val dialogText: MutableState<String>,
    private val dialogError: MutableState<String?>,
    private val dialog: MutableState<FolderDialog?>,
) : () -> Unit {

    override fun invoke() {
        dialogText.value = rawLeaf(folder.name)
        dialogError.value = null
        dialog.value = FolderDialog.Rename(folder)
    }
}
