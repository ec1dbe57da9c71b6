package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import net.alvorix.mailapp.data.mail.MailFolder
import net.alvorix.mailapp.data.mail.MailRules

// Overflow icon of a folder row, described with the folder's display name.
internal fun FolderRowMenuIcon(folder: MailFolder): @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.MoreVert,
        contentDescription = stringResource(
            R.string.folder_options,
            MailRules.displayName(folder.name, folder.attributes),
        ),
    )
}
