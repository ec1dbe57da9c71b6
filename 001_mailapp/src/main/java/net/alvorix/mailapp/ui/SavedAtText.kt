/*
 * Shows in amber when one folder's list was saved: the view model's cached time in milliseconds
 * for that folder is formatted by savedAtLabel and fills the status_saved_at string.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.ui.theme.sentinelAmber

@Composable
internal fun SavedAtText(viewModel: MailViewModel, folder: String) {
    Text(
        text = stringResource(R.string.status_saved_at, savedAtLabel(viewModel.cachedListAtMs(folder))),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        color = sentinelAmber,
        style = MaterialTheme.typography.bodyMedium,
    )
}
