/*
 * Stacks the folder-list heading in titleMedium above the signed-in account's address, which is
 * drawn smaller in the muted colour.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import net.alvorix.mailapp.ui.theme.sentinelMuted

/** The folder-list title: the screen name over the signed-in account address. */
@Composable
internal fun FolderListTitleContent(
    viewModel: MailViewModel
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            stringResource(R.string.folder_title),
            style = MaterialTheme.typography.titleMedium
        )
        // With no account this Text still renders, showing an empty string instead of being left
        // out, so the column keeps both lines.
        Text(
            viewModel.account?.address ?: "",
            style = MaterialTheme.typography.labelMedium,
            color = sentinelMuted
        )
    }
}
