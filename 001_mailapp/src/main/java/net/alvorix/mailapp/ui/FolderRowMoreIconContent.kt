/*
 * Draws a folder row's overflow icon. Its content description is built from cd_folder_actions and
 * the name that MailRules.displayName gives for the folder's name and attributes, so each row's
 * icon is labelled with its own folder.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import net.alvorix.mailapp.data.mail.MailFolder
import net.alvorix.mailapp.data.mail.MailRules

internal class FolderRowMoreIconContent(
    private val folder: MailFolder,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            Icons.Filled.MoreVert,
            contentDescription = stringResource(
                R.string.cd_folder_actions,
                MailRules.displayName(folder.name, folder.attributes),
            ),
        )
    }
}
