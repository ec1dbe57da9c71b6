/*
 * Adds one list row that sums up a search across all folders. It shows either a full-success line
 * or a partial line naming the folders that failed. A second line is added when the results were
 * capped.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.alvorix.mailapp.data.mail.AllFolderSearch
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.ui.theme.sentinelMuted

fun LazyListScope.SearchSummaryItem(search: AllFolderSearch) {
    item {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // An empty failedFolders list means every folder that was tried succeeded.
            val summary = if (search.failedFolders.isEmpty()) {
                stringResource(R.string.search_summary_all)
            } else {
                // The arguments are the succeeded count, the attempted total and the display names
                // of the failed folders. For example, 3 searched and 2 failed gives 3, 5 and the
                // two names joined by a comma.
                stringResource(
                    R.string.search_summary_partial,
                    search.searchedFolders.size,
                    search.searchedFolders.size + search.failedFolders.size,
                    search.failedFolders.joinToString(", ") { MailRules.displayName(it) },
                )
            }
            Text(
                summary,
                color = sentinelMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The limit shown is fixed at 100 here and is not read from search.
            if (search.capped) {
                Text(
                    stringResource(R.string.search_summary_capped, 100),
                    color = sentinelMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
