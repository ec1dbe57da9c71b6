package net.alvorix.mailapp.ui

/** Adds the group's key to the expanded threads, or removes it when already expanded. */
private class ToggleExpandedThreads(
    private val expanded: Boolean,
    private val group: net.alvorix.mailapp.data.mail.Threading.Group,
    private val expandedThreadsState: androidx.compose.runtime.MutableState<Set<String>>,
) : () -> Unit {
    /**
     * Direction follows the expanded flag captured at construction, not the current set. With a
     * stale flag, the write leaves the set unchanged.
     */
    override fun invoke() {
        setExpandedThreads(
            expandedThreadsState,
            if (expanded) {
                getExpandedThreads(expandedThreadsState) - group.key
            } else {
                getExpandedThreads(expandedThreadsState) + group.key
            },
        )
    }
}
