package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import net.alvorix.mailapp.ui.theme.sentinelSurfaceTop

/**
 * As a LazyItemScope extension, this can only be called inside a lazy list item.
 */
@Composable
private fun LazyItemScope.SavedAtItem(viewModel: MailViewModel, folder: String) {
    // Full width, so the surface colour spans the whole row.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = sentinelSurfaceTop,
    ) {
        SavedAtText(viewModel, folder)
    }
}
