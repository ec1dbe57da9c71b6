/*
 * Draws the compose button, a green floating action button with an edit icon, whose press runs
 * tick and then onCompose.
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

internal class FabContent(
  val tick: () -> Unit,
  val onCompose: () -> Unit,
) {
  @Composable
  operator fun invoke() {
    // Both callbacks run on every press, with tick always first, so any work tick does comes
    // before onCompose starts.
    FloatingActionButton(onClick = {
        tick()
        onCompose()
      }, containerColor = sentinelGreen, contentColor = MaterialTheme.colorScheme.onPrimary, elevation = FloatingActionButtonDefaults.elevation()) {
      Icon(imageVector = Icons.Filled.Edit, contentDescription = null)
    }
  }
}
