/*
 * Draws a lone back-arrow icon; with no text next to it, it carries its own content description so
 * accessibility services can announce the action.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposeScreenBackIcon : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Icon(
            Icons.Filled.ArrowBack,
            contentDescription = stringResource(R.string.compose_back_discard)
        )
    }
}
