/*
 * Builds the top app bar for a message list. The title is the folder passed through
 * MailRules.displayName, the back arrow calls onBack, and the search icon toggles search mode. All
 * search state lives in MutableState objects owned by the caller, so writes made here recompose
 * whichever composables read them. Leaving search mode clears both the per-folder and the
 * all-folders result holders.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import net.alvorix.mailapp.data.mail.AllFolderSearch
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.data.mail.MailSummary

@OptIn(ExperimentalMaterial3Api::class)
private class MessageListTopBar(
    val folder: String,
    val onBack: () -> Unit,
    val searching: MutableState<Boolean>,
    val searchResults: MutableState<List<MailSummary>?>,
    val searchAllResult: MutableState<AllFolderSearch?>,
) {
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = { Text(MailRules.displayName(folder)) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
            actions = {
                IconButton(
                    onClick = {
                        searching.value = !searching.value
                        // Closing the bar returns to list mode — drop any view
                        // search results (per-folder or all-folders).
                        if (!searching.value) {
                            searchResults.value = null
                            searchAllResult.value = null
                        }
                    },
                ) {
                    Icon(
                        Icons.Filled.Search,
                        contentDescription = null,
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background,
            ),
        )
    }
}
