package net.alvorix.mailapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.ui.theme.SentinelDanger
import net.alvorix.mailapp.ui.theme.SentinelGreenDim

/**
 * Background drawn behind a message row during a swipe gesture. Tints
 * and icon flip based on [dismissState.targetValue] so the user sees
 * what would happen if they released at the current drag position:
 *
 *  - StartToEnd (swipe right) → archive (green, archive icon)
 *  - EndToStart (swipe left)  → delete  (red, delete icon)
 *  - Settled at default       → transparent (no peek)
 */
@Composable
internal fun RowScope.MessageRowSwipeBackground(dismissState: SwipeToDismissBoxState) {
    // The icon goes on the side the swipe uncovers: a right swipe exposes the start edge and a
    // left swipe the end edge.
    val (icon, tint, alignment) = when (dismissState.targetValue) {
        SwipeToDismissBoxValue.StartToEnd ->
            Triple(Icons.Filled.Archive, SentinelGreenDim, Alignment.CenterStart)
        SwipeToDismissBoxValue.EndToStart ->
            Triple(Icons.Filled.Delete, SentinelDanger, Alignment.CenterEnd)
        else -> Triple(Icons.Filled.Archive, Color.Transparent, Alignment.CenterStart)
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(tint.copy(alpha = 0.25f))
            .padding(horizontal = 20.dp),
        contentAlignment = alignment,
    ) {
        Icon(icon, contentDescription = null, tint = tint)
    }
}
