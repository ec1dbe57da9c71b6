/*
 * Draws a back-arrow icon button that passes taps straight to the caller's onBack callback.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun MessageReadScreenBackButton(onBack: () -> Unit) = IconButton(onClick = onBack) {
    // Auto-mirrored, so the arrow flips in right-to-left layouts.
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back))
}
