/*
 * Draws the folder list's offline banner text in amber by filling offline_banner_list with
 * savedAtLabel of the folders' saved-at time in milliseconds.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.ui.theme.sentinelAmber

internal class SavedAtLabelText(
    private val viewModel: MailViewModel,
) {

    @Composable
    operator fun invoke() {
        // foldersSavedAtMs is read again on every recomposition.
        Text(
            text = stringResource(R.string.offline_banner_list, savedAtLabel(viewModel.foldersSavedAtMs())),
            color = sentinelAmber,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
        )
    }
}
