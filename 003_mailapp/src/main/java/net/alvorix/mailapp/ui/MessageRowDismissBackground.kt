/*
 * Draws the backdrop revealed under a message row while it is swiped, picking the icon, color and
 * alignment from the wrapped swipe state. Its invoke is a composable RowScope extension, so it can
 * only be called inside a row scope.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.ui.theme.sentinelDanger
import net.alvorix.mailapp.ui.theme.sentinelGreenDim

// Background shown beneath a message row while it is being swiped:
// archive on start-to-end, delete on end-to-start.
private class MessageRowDismissBackground(
    private val dismissState: SwipeToDismissBoxState
) {
    @Composable
    operator fun RowScope.invoke() {
        // This reads targetValue rather than currentValue, so the backdrop shows the direction the
        // row is heading while it is still being dragged. Any other value, such as Settled, gets a
        // transparent tint, which hides both the fill and the icon.
        val (icon, color, alignment) = when (dismissState.targetValue) {
            SwipeToDismissBoxValue.StartToEnd ->
                Triple(Icons.Filled.Archive, sentinelGreenDim, Alignment.CenterStart)
            SwipeToDismissBoxValue.EndToStart ->
                Triple(Icons.Filled.Delete, sentinelDanger, Alignment.CenterEnd)
            else -> Triple(Icons.Filled.Archive, Color.Transparent, Alignment.CenterStart)
        }
        // The fill uses the chosen color at 25% alpha, so the full-strength icon stands out. The
        // 20dp horizontal padding keeps the icon off the row edge.
        Box(
            Modifier
                .fillMaxSize()
                .background(color.copy(alpha = 0.25f))
                .padding(horizontal = 20.dp),
            contentAlignment = alignment
        ) {
            // The null contentDescription marks the icon as decorative for accessibility services.
            Icon(icon, null, tint = color)
        }
    }
}
