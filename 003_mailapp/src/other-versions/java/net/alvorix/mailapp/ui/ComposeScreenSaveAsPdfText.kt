/*
 * Shows the save-as-PDF label as content for a slot taking a RowScope; the scope argument is
 * unused.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposeScreenSaveAsPdfText : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(scope: RowScope) {
        Text(stringResource(R.string.compose_save_as_pdf))
    }
}
