/*
 * Assembles a top app bar from the title, back-button and search helpers, passing this class's
 * constructor arguments straight through to them. Each slot creates a new helper on every
 * recomposition. Mutable state lives in the caller's MutableState objects, not in the helpers. The
 * bar's container uses the theme's background color.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.alvorix.mailapp.data.mail.AllFolderSearch
import net.alvorix.mailapp.data.mail.MailSummary

/**
 * The opt-in is required because TopAppBar and topAppBarColors are marked experimental in Material
 * 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class MessageListScreenTopBar(
    private val folder: String,
    private val viewModel: MailViewModel,
    private val onBack: () -> Unit,
    private val searching: MutableState<Boolean>,
    private val searchResults: MutableState<List<MailSummary>?>,
    private val searchAllResult: MutableState<AllFolderSearch?>,
) {
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = { MessageListScreenTitleContent(folder, viewModel).invoke() },
            navigationIcon = { MessageListScreenBackButton(onBack).invoke() },
            actions = { MessageListScreenSearchAction(searching, searchResults, searchAllResult).run { invoke() } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
    }
}
