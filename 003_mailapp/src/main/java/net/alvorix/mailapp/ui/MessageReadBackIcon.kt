/*
 * Draws the filled back-arrow icon with a localized description from Res.string.back, so screen
 * readers announce it instead of skipping it.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun MessageReadBackIcon() {
    Icon(
        Icons.Filled.ArrowBack,
        contentDescription = stringResource(Res.string.back)
    )
}
