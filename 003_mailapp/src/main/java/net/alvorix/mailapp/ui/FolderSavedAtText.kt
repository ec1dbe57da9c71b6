package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.ui.theme.sentinelAmber

internal class FolderSavedAtText(
  val viewModel: MailViewModel,
) {
  @Composable
  operator fun invoke() {
    // The label built from foldersSavedAtMs() is the format argument of offline_banner_list, and it
    // is re-read from the view model on each recomposition.
    Text(text = stringResource(R.string.offline_banner_list, savedAtLabel(viewModel.foldersSavedAtMs())), modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp), color = sentinelAmber, style = MaterialTheme.typography.bodyMedium)
  }
}
