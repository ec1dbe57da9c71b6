/*
 * Picks the compose screen's title string from how the screen was opened.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ComposeScreenTitle(composeInit: ComposeInit) {
    // This when has no else branch, so a new ComposeInit case must get a title here before the
    // code compiles.
    val titleRes = when (composeInit) {
        is ComposeInit.New -> R.string.compose_new_title
        is ComposeInit.Reply -> R.string.compose_reply_title
        is ComposeInit.Forward -> R.string.compose_forward_title
        is ComposeInit.FromDraft -> R.string.compose_edit_draft_title
    }
    Text(stringResource(titleRes))
}
