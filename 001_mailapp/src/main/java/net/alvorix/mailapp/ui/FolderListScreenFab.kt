/*
 * Shows the compose floating action button in the green accent colour, with an edit icon.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import net.alvorix.mailapp.ui.theme.sentinelGreen

@Composable
internal fun FolderListScreenFab(tick: () -> Unit, onCompose: () -> Unit) {
    // On click, tick runs before onCompose, so whatever tick does always happens before the
    // compose flow starts.
    FloatingActionButton(
        onClick = { tick(); onCompose() },
        containerColor = sentinelGreen,
        contentColor = MaterialTheme.colorScheme.onPrimary,
        elevation = FloatingActionButtonDefaults.elevation(),
    ) { Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.compose)) }
}
