/*
 * Implements a no-argument tap callback for a threaded list entry, so an instance can be given to
 * a click handler directly. Invoking it passes the stored drafts flag, callbacks and error state
 * to openSummary, with group.latest as the only message opened.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.Threading

/** Opens [group]'s newest message ([net.alvorix.mailapp.data.mail.Threading.Group.latest]) on tap of a threaded list entry. */
internal class OpenGroupAction(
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
     * The caller decides isDrafts here, unlike OpenSummaryAction, which works out the drafts case
     * from the row's folder.
     */
    override fun invoke() = openSummary(
        isDrafts, scope, onOpenMessage, folder, onOpenDraft, viewModel, errorState, group.latest,
    )
}
