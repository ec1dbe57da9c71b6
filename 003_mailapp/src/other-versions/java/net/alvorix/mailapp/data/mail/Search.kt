package net.alvorix.mailapp.data.mail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Searches [folderName] for [query] with the given [filter] and [limit], delegating to
 * [searchOnFolder] within a store session.
 */
internal suspend fun MailService.search(
    username: String,
    password: String,
    folderName: String,
    query: String,
    limit: Int,
    filter: SearchFilter
): List<MailSummary> = withContext(Dispatchers.IO) {
    // No cached summaries are consulted here; every search goes to the server.
    withStore(username, password) { store -> searchOnFolder(store, folderName, query, limit, filter) }
}
