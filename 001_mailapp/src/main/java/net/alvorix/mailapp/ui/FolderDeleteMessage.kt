/*
 * Shows the delete confirmation with the folder's display name, built by MailRules.displayName
 * from its name and attributes. The dialog must be a FolderDialog.Delete, since any other kind
 * makes the cast throw.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.alvorix.mailapp.data.mail.MailRules

/** The delete-confirmation message naming the folder being removed. */
@Composable
internal fun FolderDeleteMessage(
    d: FolderDialog
) {
    Text(
        stringResource(
            R.string.delete_folder_message,
            MailRules.displayName((d as FolderDialog.Delete).folder.name, d.folder.attributes)
        )
    )
}
