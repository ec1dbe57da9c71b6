/*
 * Renders the PIN dialog's cancel text button, which only calls onDismiss when tapped.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class SettingsScreenPinDialogCancel(
    private val onDismiss: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override
fun invoke() {
            TextButton(onClick = onDismiss) { androidx.compose.material3.Text(stringResource(R.string.cancel)) }
        }
}
