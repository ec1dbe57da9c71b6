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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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

/**
 * Sign-in: address and password, with the server host and ports behind "advanced". Blank
 * advanced fields go through as null, so the account's defaults apply. Success needs no
 * navigation here: AppRoot leaves this screen once the view model holds an account.
 */
@Composable
fun SignInScreen(viewModel: MailViewModel) {
    var address by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var advanced by remember { mutableStateOf(false) }
    var host by remember { mutableStateOf("") }
    var imapPort by remember { mutableStateOf("") }
    var smtpPort by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped on each failure so the error shakes once per failed attempt.
    var shake by remember { mutableStateOf(0) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(R.drawable.sentinel_logo),
            contentDescription = stringResource(R.string.logo_description),
            modifier = Modifier.size(96.dp)
        )
        Spacer(Modifier.height(20.dp))
        Text(stringResource(R.string.signin_title), style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.signin_subtitle_long),
            color = sentinelMuted, style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(24.dp))

        OutlinedTextField(
            value = address,
            onValueChange = { address = it; error = null },
            modifier = Modifier.fillMaxWidth(),
            label = SignInScreenLabels.addressLabel,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it; error = null },
            modifier = Modifier.fillMaxWidth(),
            label = SignInScreenLabels.passwordLabel,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        TextButton(onClick = { advanced = !advanced }) {
            Text(stringResource(if (advanced) R.string.signin_advanced_hide else R.string.signin_advanced))
        }
        if (advanced) {
            Text(
                stringResource(R.string.signin_advanced_explainer),
                color = sentinelMuted, style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = host,
                onValueChange = { host = it },
                modifier = Modifier.fillMaxWidth(),
                label = SignInScreenLabels.hostLabel,
                singleLine = true,
            )
            Spacer(Modifier.height(10.dp))
            // Ports keep digits only, so toIntOrNull below sees a number or nothing.
            OutlinedTextField(
                value = imapPort,
                onValueChange = { imapPort = it.filter { ch -> ch.isDigit() }.take(5) },
                modifier = Modifier.fillMaxWidth(),
                label = SignInScreenLabels.imapPortLabel,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = smtpPort,
                onValueChange = { smtpPort = it.filter { ch -> ch.isDigit() }.take(5) },
                modifier = Modifier.fillMaxWidth(),
                label = SignInScreenLabels.smtpPortLabel,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }
        error?.let {
            Spacer(Modifier.height(12.dp))
            Column(Modifier.fillMaxWidth().errorShake(shake)) {
                Text(stringResource(R.string.signin_failed), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleSmall)
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
        Spacer(Modifier.height(20.dp))
        // Disabled while a sign-in runs and until both address and password are filled in.
        Button(
            onClick = {
                busy = true
                error = null
                viewModel.signIn(
                    address.trim(), password,
                    host.trim().ifBlank { null }, imapPort.toIntOrNull(), smtpPort.toIntOrNull(),
                ) { err ->
                    busy = false
                    if (err != null) { error = err; shake++ }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && address.isNotBlank() && password.isNotEmpty()
        ) {
            if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else Text(stringResource(R.string.signin_button))
        }
    }
}
