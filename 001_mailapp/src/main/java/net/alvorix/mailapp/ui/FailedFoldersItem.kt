/*
 * Turns an AllFolderSearch result into muted body-style text inside a padded column within a lazy
 * list item; the result is only read here, and every line shares the same color and style.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.data.mail.AllFolderSearch
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.ui.theme.sentinelMuted

@Composable
private fun LazyItemScope.FailedFoldersItem(allResult: AllFolderSearch) {
    // Summary of an all-folder search: the "X of Y" copy with the failed
    // folder names only when some folders failed, plus a line when the
    // result set was capped.
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // An empty failed list selects the fixed all-searched string, which takes no format
        // arguments.
        val text = if (allResult.failedFolders.isEmpty()) {
            stringResource(R.string.search_all_searched_all)
        } else {
            // The total is searched plus failed folders, so 8 searched and 2 failed give 8 of 10;
            // failed names go through MailRules.displayName and are joined with a comma and space.
            stringResource(
                R.string.search_all_failed_folders,
                allResult.searchedFolders.size,
                allResult.searchedFolders.size + allResult.failedFolders.size,
                allResult.failedFolders.joinToString(", ") { MailRules.displayName(it) },
            )
        }
        Text(
            text = text,
            color = sentinelMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // This line is independent of the failure branch above, and 100 is passed as its format
        // argument.
        if (allResult.capped) {
            Text(
                text = stringResource(R.string.search_all_capped, 100),
                color = sentinelMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
