/*
 * Shows the save-draft label, or the saving label while saving.value is true.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ComposeScreenSaveText(saving: MutableState<Boolean>) {
    // Reading saving.value here recomposes this text whenever the flag changes.
    Text(stringResource(if (saving.value) R.string.compose_draft_saving else R.string.compose_save_draft))
}
