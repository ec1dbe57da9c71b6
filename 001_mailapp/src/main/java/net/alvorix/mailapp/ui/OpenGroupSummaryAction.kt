/*
 * Implements a no-argument tap callback for use inside an expanded threaded entry. Invoking it
 * makes the same openSummary call as OpenGroupAction, with the same arguments in the same order.
 * Only group.latest is opened, even though the expanded entry lists the other members.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.Threading

/**
 * Opens [group]'s newest message ([net.alvorix.mailapp.data.mail.Threading.Group.latest])
 * from within an expanded threaded list entry.
 */
internal class OpenGroupSummaryAction(
    private val group: Threading.Group,
    private val isDrafts: Boolean,
    private val scope: CoroutineScope,
    private val onOpenMessage: (folder: String, uid: Long) -> Unit,
    private val folder: String,
    private val onOpenDraft: (ComposeModel) -> Unit,
    private val viewModel: MailViewModel,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    /**
     * group.latest is read on each tap, so it follows the group's current newest message.
     */
    override fun invoke() = openSummary(
        isDrafts, scope, onOpenMessage, folder, onOpenDraft, viewModel, errorState, group.latest,
    )
}
