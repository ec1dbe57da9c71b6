/*
 * Shows the localized new-folder hint string as plain text with default styling.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object FolderListScreenFolderNameLabel {
    @Composable
    operator fun invoke() {
        Text(text = stringResource(R.string.folder_new_hint))
    }
}
