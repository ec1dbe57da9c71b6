/*
 * Draws a floating action button with an edit icon, filled with sentinelGreen and tinted with the
 * theme's onPrimary color, whose click runs tick and then onCompose.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.alvorix.mailapp.ui.theme.sentinelGreen

internal class MessageListScreenFab(
    private val tick: () -> Unit,
    private val onCompose: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Keyed on both lambdas, so the click handler is rebuilt only when either of them changes,
        // and recomposition otherwise reuses the same instance.
        val openCompose = remember(tick, onCompose) {
            {
                tick()
                onCompose()
            }
        }
        FloatingActionButton(
            onClick = openCompose,
            containerColor = sentinelGreen,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ) {
            Icon(Icons.Filled.Edit, contentDescription = null)
        }
    }
}
