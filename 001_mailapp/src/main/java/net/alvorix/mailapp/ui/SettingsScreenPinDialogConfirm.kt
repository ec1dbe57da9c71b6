/*
 * Renders the PIN dialog's save button, which checks the shared pin and confirm state and calls
 * onSave only when both checks pass.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsScreenPinDialogConfirm(
    private val pinShort: String,
    private val pinMismatch: String,
    private val onSave: (String) -> Unit,
    private val pin: MutableState<String>,
    private val error: MutableState<String?>,
    private val confirm: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override
fun invoke() {
            // Length is checked first, so a 4-digit PIN reports pinShort even if confirm differs;
            // a successful save does not clear error.
            TextButton(onClick = {
                if (pin.value.length < 6) error.value = pinShort
                else if (pin.value != confirm.value) error.value = pinMismatch
                else onSave(pin.value)
            }) { androidx.compose.material3.Text(stringResource(R.string.save)) }
        }
}
