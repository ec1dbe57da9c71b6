/*
 * Supplies the top-bar title as a composable object: the draft title when the shared model has a
 * draftUid, otherwise the new-message title, re-read whenever modelState changes.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.alvorix.mailapp.data.mail.ComposeModel

/** Top-bar title text, reflecting whether an existing draft is being edited. */
private class DraftTitleText(
    private val modelState: MutableState<ComposeModel>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke(): Unit = Text(
        if (modelState.value.draftUid != null) stringResource(Res.string.compose_title_draft)
        else stringResource(Res.string.compose_title_new),
    )
}
