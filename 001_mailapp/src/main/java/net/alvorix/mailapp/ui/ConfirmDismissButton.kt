/*
 * Supplies a cancel button as a composable lambda object, for any slot taking a no-argument
 * composable.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ConfirmDismissButton(private val confirmSignOut: MutableState<Boolean>) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Cancelling only writes false to the shared confirmation flag.
        TextButton(onClick = { confirmSignOut.value = false }) {
            Text(
                stringResource(R.string.dialog_cancel)
            )
        }
    }
}
