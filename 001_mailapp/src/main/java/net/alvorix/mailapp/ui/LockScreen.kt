/*
 * Compose screen that asks the user to unlock, by biometrics and, when a PIN exists, by PIN. It
 * reads hasPin and the remaining lockout time from viewModel.secureStore, and keeps that time in
 * state that a polling effect refreshes. A correct PIN sets enrollRequested, which drives
 * PlatformBiometricEnroll, and only that callback calls viewModel.unlock(). Without a PIN, only
 * the biometric button and its error are shown.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.ui.theme.sentinelMuted

@Composable
fun LockScreen(viewModel: MailViewModel) {
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val hasPin = viewModel.secureStore.hasPin
    // Resolved here because the unlock onClick lambda is not composable, so stringResource cannot
    // be called inside it.
    val pinMismatch = stringResource(Res.string.error_pin_mismatch)

    // Lockout countdown: poll twice a second while a lockout is active so the
    // "try again in N" message decrements and the unlock button re-enables on its own.
    var retryAfterMs by remember { mutableStateOf(viewModel.secureStore.pinRetryAfterMs()) }
    // Keyed on retryAfterMs, so each new value it writes restarts the effect. For example, 1200 ms
    // left reads about 700, then about 200, then 0 or less, and the loop ends.
    LaunchedEffect(retryAfterMs) {
        while (retryAfterMs > 0) {
            kotlinx.coroutines.delay(500)
            retryAfterMs = viewModel.secureStore.pinRetryAfterMs()
        }
    }
    // Recomputed on each recomposition; it both disables the unlock button and replaces the
    // ordinary error line with the countdown.
    val lockedOut = retryAfterMs > 0

    // After a correct PIN, run the biometric enrollment; once it reports back we unlock.
    var enrollRequested by remember { mutableStateOf(false) }
    // The flag is cleared before unlock() so the enrollment request does not stay pending after it
    // reports back.
    PlatformBiometricEnroll(enrollRequested) {
        enrollRequested = false
        viewModel.unlock()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(Res.drawable.mail_icon),
            contentDescription = stringResource(Res.string.desc_app_logo),
            modifier = Modifier.size(120.dp)
        )
        Spacer(Modifier.height(20.dp))
        Text(stringResource(Res.string.title_sentinel_safeguard), style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(Res.string.lock_description),
            color = sentinelMuted, style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(24.dp))

        // Shown whether or not a PIN exists; its failures go into the same error state as PIN
        // mismatches.
        PlatformBiometricButton(viewModel, hasPin, onFailure = { error = it })

        if (!hasPin) {
            error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            // Ends the Column content early, so the PIN field and unlock button are never composed
            // when no PIN is stored.
            return@Column
        }

        Spacer(Modifier.height(20.dp))
        OutlinedTextField(
            value = pin,
            onValueChange = { pin = it; error = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(Res.string.label_pin)) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
        )
        // While locked out, the countdown wins over any stored error. For example, 4100 ms left
        // gives (4100 + 999) / 1000 = 5.
        if (lockedOut) {
            Spacer(Modifier.height(10.dp))
            // Ceiling so it shows 5s for ~4s rather than 4s, and never "0s".
            Text(
                stringResource(Res.string.error_too_many_attempts, ((retryAfterMs + 999) / 1000).toInt()),
                color = MaterialTheme.colorScheme.error,
            )
        } else error?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(14.dp))
        // Enabled only with a non-empty PIN and no active lockout, so checkPin is never called
        // during a lockout from this screen.
        OutlinedButton(
            onClick = {
                if (viewModel.secureStore.checkPin(pin)) enrollRequested = true
                else {
                    // Refresh the countdown, or show a generic error if no lockout is active.
                    retryAfterMs = viewModel.secureStore.pinRetryAfterMs()
                    // Assigning retryAfterMs also restarts the polling effect. The error is left
                    // null in a lockout because the countdown line already explains the failure.
                    error = if (retryAfterMs > 0) null else pinMismatch
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = pin.isNotEmpty() && !lockedOut
        ) { Text(stringResource(Res.string.action_unlock_iris)) }
    }
}
