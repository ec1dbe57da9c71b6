/*
 * Shows the save-draft label as content for a slot taking a RowScope, whose argument it ignores.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposeScreenSaveDraftText : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(scope: RowScope) {
        Text(stringResource(R.string.compose_save_draft))
    }
}
