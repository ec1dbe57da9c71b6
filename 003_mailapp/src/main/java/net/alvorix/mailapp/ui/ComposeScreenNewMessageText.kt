/*
 * Shows the new-message label as a parameterless composable, unlike the row-content objects that
 * take a RowScope.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposeScreenNewMessageText : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Text(stringResource(R.string.compose_new_message))
    }
}
