/*
 * Adds a full-width header row, on the top surface colour, that shows when this folder's list was
 * saved.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

import net.alvorix.mailapp.ui.theme.sentinelSurfaceTop

fun LazyListScope.FolderHeaderItem(viewModel: MailViewModel, folder: String) {
    item {
        // fillMaxWidth lets the background span the whole row while the label keeps its own
        // padding.
        Surface(Modifier.fillMaxWidth(), color = sentinelSurfaceTop) {
            SavedAtLabelText(viewModel = viewModel, folder = folder)
        }
    }
}
