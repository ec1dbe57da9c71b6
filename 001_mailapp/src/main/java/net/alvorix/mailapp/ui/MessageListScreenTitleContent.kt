/*
 * Stacks two lines at the top and start of a column: the folder's display name from MailRules, and
 * the view model's account address in a smaller muted label style.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.ui.theme.sentinelMuted

/** Folder name + account; email text uses [sentinelMuted]. */
internal class MessageListScreenTitleContent(
    private val folder: String,
    private val viewModel: MailViewModel,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(MailRules.displayName(folder))
            // With no account or no address, orEmpty yields an empty string, so the second Text is
            // still emitted rather than skipped.
            val emailLine = viewModel.account?.address.orEmpty()
            Text(
                text = emailLine,
                color = sentinelMuted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
