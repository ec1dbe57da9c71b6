/*
 * Supplies a search icon button for a top bar's actions row that flips a searching flag. The flag
 * and the two result holders are MutableState objects owned by the caller, so every composable
 * that reads them sees the change.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import net.alvorix.mailapp.data.mail.AllFolderSearch
import net.alvorix.mailapp.data.mail.MailSummary

internal class MessageListScreenSearchAction(
    private val searching: MutableState<Boolean>,
    private val searchResults: MutableState<List<MailSummary>?>,
    private val searchAllResult: MutableState<AllFolderSearch?>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Remembered without keys, so one handler is kept across recompositions and keeps writing
        // to the state holders seen in the first composition.
        val toggleSearch = remember {
            {
                searching.value = !searching.value
                // Leaving search mode clears any previous results.
                if (!searching.value) {
                    searchResults.value = null
                    searchAllResult.value = null
                }
            }
        }
        IconButton(onClick = toggleSearch) {
            Icon(Icons.Filled.Search, contentDescription = null)
        }
    }
}
