/*
 * A search icon button that hands the caller's query, filter, all-folders flag, loading, result
 * and error states to runSearch, which reads and updates them on click.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.AllFolderSearch
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.data.mail.SearchFilter

@Composable
private fun SearchActionButton(
    viewModel: MailViewModel,
    scope: CoroutineScope,
    folder: String,
    query: MutableState<String>,
    loading: MutableState<Boolean>,
    searchAllFolders: MutableState<Boolean>,
    searchFilter: MutableState<SearchFilter>,
    searchAllResult: MutableState<AllFolderSearch?>,
    searchResults: MutableState<List<MailSummary>?>,
    error: MutableState<String?>,
) {
    // Keyed on viewModel, scope and folder, so the click lambda is rebuilt only when one of these
    // changes; the states are passed as MutableState holders, not their current values.
    IconButton(
        onClick = remember(viewModel, scope, folder) {
            { runSearch(viewModel, scope, query, folder, loading, searchAllFolders, searchFilter, searchAllResult, searchResults, error) }
        },
    ) { Text(EMOJI_SEARCH) }
}
