/*
 * Draws the account header row for a lazy list. The round launcher icon sits beside two lines of
 * text, the account's address and its server host, all on a glass-styled card. Both text lines
 * read straight from the view model.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import net.alvorix.mailapp.ui.theme.sentinelGlass
import net.alvorix.mailapp.ui.theme.sentinelMuted
import net.alvorix.mailapp.ui.theme.sentinelShapes

@Composable
internal fun LazyItemScope.FolderListScreenAccountItem(viewModel: MailViewModel) {
    // The outer padding keeps the card off the list edges, sentinelGlass paints the card with the
    // medium shape, and the inner padding insets the content inside it. Changing this order would
    // change where the card's edge falls.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .sentinelGlass(shape = sentinelShapes.medium)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.mipmap.ic_launcher_round),
            contentDescription = stringResource(R.string.account_logo),
            modifier = Modifier.size(40.dp),
        )
        Spacer(Modifier.width(12.dp))
        Column {
            // If account is null, or its config is null for the host line, an empty string is
            // shown, so the row keeps its layout instead of failing.
            Text(
                viewModel.account?.address ?: "",
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                viewModel.account?.config?.host ?: "",
                style = MaterialTheme.typography.bodyMedium,
                color = sentinelMuted,
            )
        }
    }
}
