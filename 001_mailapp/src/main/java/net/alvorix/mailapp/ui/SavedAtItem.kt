/*
 * Gives two ways to draw the offline saved-at banner as a full-width lazy list item on
 * sentinelSurfaceTop. The class form is for the folder list and shows SavedAtLabelText. The
 * LazyItemScope extension takes a folder name and shows SavedAtText.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import net.alvorix.mailapp.ui.theme.sentinelSurfaceTop

internal class SavedAtItem(
    private val viewModel: MailViewModel,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = sentinelSurfaceTop,
            content = { SavedAtLabelText(viewModel)() },
        )
    }
}

@Composable
internal fun LazyItemScope.SavedAtItem(viewModel: MailViewModel, folder: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = sentinelSurfaceTop,
    ) {
        SavedAtText(viewModel, folder)
    }
}
