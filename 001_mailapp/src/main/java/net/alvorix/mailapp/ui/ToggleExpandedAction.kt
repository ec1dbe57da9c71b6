package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import net.alvorix.mailapp.data.mail.Threading

/**
 * Toggles whether [group] is expanded into its full member list. Purely local UI state — no IMAP
 * call. State is kept as the set of expanded group keys in [expandedThreads].
 */
internal class ToggleExpandedAction(
    private val expanded: Boolean,
    private val group: Threading.Group,
    private val expandedThreads: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Assigning a new set, rather than mutating the old one, is what lets the state observe
        // the change. Removing an absent key or adding a present one leaves the set unchanged.
        expandedThreads.value =
            if (expanded) expandedThreads.value - group.key
            else expandedThreads.value + group.key
    }
}
