package net.alvorix.mailapp.data.mail

/**
 * The outcome of a "every folder" search: the matches, which folders were searched or
 * failed, and whether the match list was capped.
 */
data class AllFolderSearch(
    val results: List<MailSummary>,
    /** Folders that were searched. */
    val searchedFolders: List<String>,
    /** Folders that were skipped because searching them failed. */
    val failedFolders: List<String>,
    /** True when the match list hit the overall cap. */
    val capped: Boolean,
)
