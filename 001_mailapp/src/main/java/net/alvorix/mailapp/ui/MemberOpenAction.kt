/*
 * Binds one MailSummary, the drafts flag and both opening callbacks into a () -> Unit function
 * object. Each call passes everything to openSummary, so the caller needs no arguments to open the
 * member.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.MailSummary

// Opens a single thread member: in the drafts folder through the compose editor,
// otherwise through the message view.
internal class MemberOpenAction(
    private val member: MailSummary,
    private val isDrafts: Boolean,
    private val scope: CoroutineScope,
    private val onOpenMessage: (String, Long) -> Unit,
    private val folder: String,
    private val onOpenDraft: (ComposeModel) -> Unit,
    private val viewModel: MailViewModel,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * Takes no input. The member, folder and isDrafts flag are all fixed when the instance is
     * built.
     */
    override fun invoke() {
        // The member field goes into openSummary's summary parameter under a different name, but
        // its value is unchanged.
        openSummary(
            isDrafts = isDrafts,
            scope = scope,
            onOpenMessage = onOpenMessage,
            folder = folder,
            onOpenDraft = onOpenDraft,
            viewModel = viewModel,
            error = error,
            summary = member,
        )
    }
}
