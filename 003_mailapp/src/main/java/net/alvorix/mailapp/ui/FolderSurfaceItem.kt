/*
 * Fills one lazy list item with a full-width top-colored surface holding the saved-at text, whose
 * time comes from the view model.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import net.alvorix.mailapp.ui.theme.sentinelSurfaceTop

internal class FolderSurfaceItem(
  val viewModel: MailViewModel,
) {
  // itemScope: the lazy list item this surface is shown in
  @Composable
  operator fun invoke(
    itemScope: LazyItemScope,
  ) {
    Surface(modifier = Modifier.fillMaxWidth(), color = sentinelSurfaceTop) {
      // FolderSavedAtText is built anew on each composition and invoked at once, keeping no state
      // between compositions.
      FolderSavedAtText(viewModel)()
    }
  }
}
