/*
 * Lays out the PIN dialog body: a description, two masked numeric fields that write to the shared
 * pin and confirm state, and an error line shown only while error holds a message. The save button
 * reads these same MutableState objects, so edits here feed its checks and its failures appear
 * here.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.ui.theme.sentinelMuted

internal class SettingsScreenPinDialogFields(
    private val pin: MutableState<String>,
    private val confirm: MutableState<String>,
    private val error: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override
fun invoke() {
            Column {
                Text(text = stringResource(R.string.action_pin_desc), color = sentinelMuted, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(12.dp))
                // Each change keeps only digits and cuts them to 12 characters, so pasting
                // "12ab3456789012345" stores "123456789012"; the save button still requires at
                // least 6.
                OutlinedTextField(
                    value = pin.value,
                    onValueChange = { pin.value = it.filter { ch -> ch.isDigit() }.take(12) },
                    label = { Text(stringResource(R.string.pin_new)) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        keyboardType = androidx.compose.ui.text.input.KeyboardType.NumberPassword,
                    ),
                    singleLine = true,
                )
                Spacer(Modifier.height(10.dp))
                // The confirmation is filtered the same way, so both values compare as digit
                // strings of at most 12 characters.
                OutlinedTextField(
                    value = confirm.value,
                    onValueChange = { confirm.value = it.filter { ch -> ch.isDigit() }.take(12) },
                    label = { Text(stringResource(R.string.pin_confirm)) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        keyboardType = androidx.compose.ui.text.input.KeyboardType.NumberPassword,
                    ),
                    singleLine = true,
                )
                // A null error hides both the spacer and the message, so no gap appears until a
                // failed check sets one.
                error.value?.let { msg ->
                    Spacer(Modifier.height(8.dp))
                    Text(msg, color = MaterialTheme.colorScheme.error)
                }
            }
        }
}
