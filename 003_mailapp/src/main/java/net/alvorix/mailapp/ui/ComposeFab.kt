/*
 * Draws a floating action button with an edit icon; each tap calls tick and then onCompose, in
 * that order. The button is drawn by invoking an instance from composable code.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import net.alvorix.mailapp.ui.theme.SentinelGreen

private class ComposeFab(
    val tick: () -> Unit,
    val onCompose: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        FloatingActionButton(
            onClick = {
                tick()
                onCompose()
            },
            containerColor = SentinelGreen,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ) {
            Icon(
                Icons.Filled.Edit,
                contentDescription = null,
            )
        }
    }
}
