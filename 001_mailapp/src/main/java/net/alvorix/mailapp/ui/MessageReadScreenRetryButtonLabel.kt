/*
 * Localized try-again label for a button whose content slot runs in RowScope.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MessageReadScreenRetryButtonLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.try_again))
    }
}
