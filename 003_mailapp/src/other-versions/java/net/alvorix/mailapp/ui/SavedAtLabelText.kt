/*
 * Shows, in amber, when the folder's cached list was saved. The view model's cached timestamp is
 * formatted by savedAtLabel and then placed into the saved_at string.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.alvorix.mailapp.data.mail.savedAtLabel
import net.alvorix.mailapp.ui.theme.sentinelAmber

@Composable
fun SavedAtLabelText(viewModel: MailViewModel, folder: String) {
    // This is read again on each recomposition, so the label follows whatever value the view model
    // holds for this folder.
    val savedAt = viewModel.cachedListAtMs(folder)
    val label = savedAtLabel(savedAt)
    Text(
        text = stringResource(R.string.saved_at, label),
        color = sentinelAmber,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
    )
}
