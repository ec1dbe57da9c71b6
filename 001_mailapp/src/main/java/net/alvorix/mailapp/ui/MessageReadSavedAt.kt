/*
 * Shows the offline banner on the read screen: the offline_banner_read string filled with the
 * label savedAtLabel builds from the saved time in milliseconds, drawn in the amber accent color.
 * Reading the value from a MutableState makes the banner recompose whenever that time changes.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.ui.theme.sentinelAmber

class MessageReadSavedAt(
    private val savedAtMs: MutableState<Long>,
) {
    @Composable
    fun Content() {
        Text(
            text = stringResource(R.string.offline_banner_read, savedAtLabel(savedAtMs.value)),
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = sentinelAmber,
        )
    }
}
