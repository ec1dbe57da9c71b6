/*
 * Shows a search icon button that hands the caller's whole search state to runSearch when tapped.
 * The button holds no logic of its own: the view model, coroutine scope, folder and every
 * MutableState come from the caller. runSearch receives the same MutableState objects the caller
 * holds, so any values it writes to loading, error or the result holders are seen by the caller's
 * composables.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import net.alvorix.mailapp.data.mail.AllFolderSearch
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.data.mail.SearchFilter

private class RunSearchButton(
    val viewModel: MailViewModel,
    val scope: CoroutineScope,
    val folder: String,
    val query: MutableState<String>,
    val loading: MutableState<Boolean>,
    val searchAllFolders: MutableState<Boolean>,
    val searchFilter: MutableState<SearchFilter>,
    val searchAllResult: MutableState<AllFolderSearch?>,
    val searchResults: MutableState<List<MailSummary>?>,
    val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = {
                runSearch(
                    viewModel = viewModel,
                    scope = scope,
                    query = query,
                    folder = folder,
                    loading = loading,
                    searchAllFolders = searchAllFolders,
                    searchFilter = searchFilter,
                    searchAllResult = searchAllResult,
                    searchResults = searchResults,
                    error = error,
                )
            },
        ) {
            Icon(
                Icons.Filled.Search,
                contentDescription = null,
            )
        }
    }
}
