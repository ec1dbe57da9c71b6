/*
 * Shows the settings screen by reading values from the view model's settings and secure stores
 * into local Compose state, then handing those holders to SettingsContent, which reads and changes
 * them. Two flags, pinDialog and confirmSignOut, control whether the PIN dialog or the sign-out
 * confirmation is drawn over the Scaffold. The top-level pendingLockAfterPin flag links turning on
 * the lock with setting a PIN: a saved PIN turns the lock on only while that flag is set.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SettingsScreen(viewModel: MailViewModel, onBack: () -> Unit) {
    val settings = viewModel.settingsStore
    val secure = viewModel.secureStore
    val checkScheduler = rememberCheckScheduler()
    // These strings are resolved here because stringResource only works during composition, and
    // the dialog and button callbacks that show them as notes run outside it.
    val signatureSavedText = stringResource(R.string.signature_saved)
    val cacheClearedText = stringResource(R.string.cache_cleared)
    val pinRemovedLockNote = stringResource(R.string.pin_removed_lock_note)
    val pinRemovedNote = stringResource(R.string.pin_removed_note)
    val pinSetNote = stringResource(R.string.pin_set_note)
    // Each remember block reads its store value only on first composition, so a store change made
    // elsewhere is not shown until the screen leaves and re-enters composition.
    val interval = remember { mutableStateOf(settings.checkIntervalMinutes) }
    val lockEnabled = remember { mutableStateOf(settings.appLockEnabled) }
    val settingsLockLabel = stringResource(R.string.settings_lock_label)
    val hasPin = remember { mutableStateOf(secure.hasPin) }
    val pinDialog = remember { mutableStateOf(false) }
    val confirmSignOut = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    val undoSeconds = remember { mutableStateOf(settings.undoSendSeconds) }
    val sigPersonal = remember { mutableStateOf(settings.signaturePersonal) }
    val sigShared = remember { mutableStateOf(settings.signatureShared) }
    val cacheBytes = remember { mutableStateOf(0L) }
    // Keyed on Unit, this runs once each time the screen enters composition, so the cache size
    // starts at 0 until the first measurement arrives.
    LaunchedEffect(Unit) {
        cacheBytes.value = viewModel.cache.totalSizeBytes()
        viewModel.loadQuota()
    }

    Scaffold(
        topBar = { SettingsScreenTopBar(onBack)() },
        content = { padding ->
            SettingsContent(
                padding, viewModel, settings, signatureSavedText, cacheClearedText,
                secure, pinRemovedLockNote, pinRemovedNote, checkScheduler,
                interval, undoSeconds, sigPersonal, sigShared, note, cacheBytes,
                settingsLockLabel, lockEnabled, pinDialog, hasPin, confirmSignOut,
            )
        },
    )

    // Dismissing clears pendingLockAfterPin, so a later PIN save does not turn on the lock. Saving
    // with the flag set updates both the on-screen lockEnabled and the stored appLockEnabled, then
    // clears the flag.
    if (pinDialog.value) {
        PinDialog(
            onDismiss = { pinDialog.value = false; pendingLockAfterPin = false },
            onSave = { pin ->
                secure.setPin(pin); hasPin.value = true; pinDialog.value = false
                note.value = pinSetNote
                if (pendingLockAfterPin) { lockEnabled.value = true; settings.appLockEnabled = true; pendingLockAfterPin = false }
            },
        )
    }

    // Both dismiss paths only clear the flag, and signing out is left to SignOutButton.
    if (confirmSignOut.value) {
        AlertDialog(
            onDismissRequest = { confirmSignOut.value = false },
            confirmButton = { SignOutButton(viewModel, confirmSignOut)() },
            dismissButton = { TextButton(onClick = { confirmSignOut.value = false }) { SettingsScreenSignOutDialogStayLabel(this) } },
            title = { SettingsScreenSignOutDialogTitle() },
            text = { SettingsScreenSignOutDialogText() },
        )
    }
}

@Composable
private fun PinDialog(onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // The pin, confirm and error state lives inside the dialog, so it starts empty each time the
    // dialog is opened again.
    val pin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val pinShort = stringResource(R.string.pin_short)
    val pinMismatch = stringResource(R.string.pin_mismatch)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SettingsScreenPinDialogConfirm(
                pinShort, pinMismatch, onSave,
                pin, error, confirm,
            )()
        },
        dismissButton = { SettingsScreenPinDialogCancel(onDismiss)() },
        title = { SettingsScreenPinDialogTitle() },
        text = { SettingsScreenPinDialogFields(pin, confirm, error)() },
    )
}

/** Subtelle Trennlinien (Glas-Hairlines) zwischen den Settings-Abschnitten. */
@Composable internal fun Divider() {
    // With an 18 dp gap on each side and the outline colour at 40 % opacity, each section break
    // takes 36 dp plus the line.
    Spacer(Modifier.height(18.dp))
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f))
    Spacer(Modifier.height(18.dp))
}

// Flag: nach Setzen einer neuen PIN (bewusste Aktivierung) die App-Sperre anschalten
internal var pendingLockAfterPin = false
