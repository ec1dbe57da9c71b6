/*
 * Shows the localized delete string as plain text with default styling.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object FolderListScreenDeleteLabel {
    @Composable
    operator fun invoke() {
        Text(text = stringResource(R.string.delete))
    }
}
