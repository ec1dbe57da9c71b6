/*
 * Draws the scrollable settings page as one composable that reads and writes MutableState holders
 * owned by the caller, together with the settings store and the secure PIN store. Most controls
 * follow one pattern. A click updates the in-memory state so the screen redraws at once, and it
 * writes the same value to the store so the two agree. Actions that need feedback, such as saving
 * signatures, clearing the cache or removing the PIN, put a message into the shared note state,
 * which is drawn under the sign-out button. The PIN and sign-out dialogs are not drawn here. This
 * code only sets their flags for the caller to act on.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.data.SecureStoreApi
import net.alvorix.mailapp.data.SettingsStoreApi
import net.alvorix.mailapp.data.UpdateCheck
import net.alvorix.mailapp.data.mail.MailText
import net.alvorix.mailapp.ui.theme.SentinelMuted

/**
 * Confirmation texts arrive already resolved because onClick lambdas are not composable, so
 * stringResource cannot be called inside them.
 */
@Composable
internal fun SettingsContent(
    scaffoldPadding: PaddingValues,
    viewModel: MailViewModel,
    settings: SettingsStoreApi,
    signatureSavedText: String,
    cacheClearedText: String,
    secure: SecureStoreApi,
    pinRemovedLockNote: String,
    pinRemovedNote: String,
    checkScheduler: () -> Unit,
    interval: MutableState<Int>,
    undoSeconds: MutableState<Int>,
    sigPersonal: MutableState<String>,
    sigShared: MutableState<String>,
    note: MutableState<String?>,
    cacheBytes: MutableState<Long>,
    settingsLockLabel: String,
    lockEnabled: MutableState<Boolean>,
    pinDialog: MutableState<Boolean>,
    hasPin: MutableState<Boolean>,
    confirmSignOut: MutableState<Boolean>,
) {
    // The padding modifiers come before verticalScroll, so the scaffold insets and side margins
    // stay fixed while only the content inside them scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(scaffoldPadding)
            .padding(horizontal = 18.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Spacer(Modifier.height(10.dp))

        Text(text = stringResource(R.string.settings_account), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        // With no signed-in account the line is drawn with an empty string rather than being left
        // out.
        Text(
            text = viewModel.account?.address ?: "",
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            text = stringResource(R.string.settings_server_line),
            color = SentinelMuted,
            style = MaterialTheme.typography.bodyMedium
        )
        // The quota block appears only while the view model holds a quota, so the page lays out
        // without it until one is known.
        viewModel.quota?.let { quota ->
            Spacer(Modifier.height(6.dp))
            // A limit of zero or less counts as unlimited. shl 10 multiplies kilobytes by 1024 to
            // get bytes, so 2048 KB becomes 2,097,152 bytes before formatting.
            val quotaText = if (quota.limitKb > 0) {
                stringResource(
                    R.string.settings_storage_line,
                    MailText.formatBytes(quota.usedKb shl 10),
                    MailText.formatBytes(quota.limitKb shl 10),
                )
            } else {
                stringResource(R.string.settings_storage_unlimited, MailText.formatBytes(quota.usedKb shl 10))
            }
            Text(
                text = quotaText,
                color = SentinelMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }


        Divider()

        // Notification options come from a platform-specific section that receives the whole view
        // model.
        PlatformNotificationsSection(viewModel)

        Divider()

        Text(text = stringResource(R.string.settings_checks), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(R.string.settings_checks_explainer),
            color = SentinelMuted,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(8.dp))
        // Each option pairs a stored minute count with its label. Zero means no automatic checks,
        // so mail is fetched only on demand.
        listOf(
            15 to stringResource(R.string.settings_checks_minutes, 15),
            30 to stringResource(R.string.settings_checks_minutes, 30),
            60 to stringResource(R.string.settings_checks_hour),
            0 to stringResource(R.string.settings_checks_manual_long),
        ).forEach { (minutes, label) ->
            val select = remember(minutes, settings, checkScheduler) {
                {
                    // The state is set first for the redraw and then persisted. checkScheduler
                    // runs last, so rescheduling happens only after the new interval is in the
                    // store.
                    interval.value = minutes
                    settings.checkIntervalMinutes = minutes
                    checkScheduler()
                }
            }
            Row(
                Modifier.fillMaxWidth().clickable(onClick = select),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Selection compares the state with each option. A stored interval that matches
                // none of 15, 30, 60 or 0 leaves every radio button unselected.
                RadioButton(selected = interval.value == minutes, onClick = select)
                Text(label, style = MaterialTheme.typography.bodyLarge)
            }
        }

        Divider()

        Text(text = stringResource(R.string.settings_undo_send), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(R.string.settings_undo_explainer),
            color = SentinelMuted,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(8.dp))
        listOf(
            0 to stringResource(Res.string.settings_undo_off),
            5 to stringResource(Res.string.settings_undo_seconds, 5),
            10 to stringResource(Res.string.settings_undo_seconds, 10),
        ).forEach { (secs, label) ->
            val select = remember(secs, settings) {
                {
                    // Zero turns undo-send off. Otherwise the value is the delay in seconds, and
                    // it is written to the store at once with no extra step.
                    undoSeconds.value = secs
                    settings.undoSendSeconds = secs
                }
            }
            Row(
                Modifier.fillMaxWidth().clickable(onClick = select),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = undoSeconds.value == secs, onClick = select)
                Text(label, style = MaterialTheme.typography.bodyLarge)
            }
        }

        Divider()

        Text(text = stringResource(Res.string.settings_signatures), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // Typing only changes sigPersonal and sigShared. Nothing reaches the store until the save
        // button below is pressed, so unsaved edits live only in these states.
        OutlinedTextField(
            value = sigPersonal.value,
            onValueChange = { sigPersonal.value = it },
            label = SettingsScreenPersonalSignatureLabel,
            minLines = 3,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = sigShared.value,
            onValueChange = { sigShared.value = it },
            label = { SettingsScreenSharedSignatureLabel() },
            minLines = 3,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            text = stringResource(R.string.settings_signature_hint),
            color = SentinelMuted,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 6.dp),
        )
        // Both signatures are written together, even if only one changed. The note then confirms
        // the save.
        OutlinedButton(
            onClick = {
                settings.signaturePersonal = sigPersonal.value
                settings.signatureShared = sigShared.value
                note.value = signatureSavedText
            },
            modifier = Modifier.padding(top = 8.dp),
        ) { SettingsScreenSaveSignaturesLabel(this) }

        Divider()

        Text(text = stringResource(R.string.settings_cache), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(Res.string.settings_cache_size, MailText.formatBytes(cacheBytes.value)),
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            text = stringResource(R.string.settings_cache_explainer),
            color = SentinelMuted,
            style = MaterialTheme.typography.bodyMedium
        )
        // The counter is set straight to zero after clearing instead of being measured again, so
        // the shown size depends on clearAccount emptying everything it covers.
        OutlinedButton(
            onClick = {
                viewModel.cache.clearAccount()
                cacheBytes.value = 0L
                note.value = cacheClearedText
            },
            modifier = Modifier.padding(top = 8.dp)
        ) { SettingsScreenClearCacheLabel(this) }

        Divider()

        Text(text = stringResource(R.string.settings_lock), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(settingsLockLabel, style = MaterialTheme.typography.bodyLarge)
                Text(
                    stringResource(R.string.settings_lock_explainer_desktop),
                    color = SentinelMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The switch shows lockEnabled and changes it only through the handler below.
            Switch(
                checked = lockEnabled.value,
                onCheckedChange = { on ->
                    if (on && !secure.hasPin) {
                        // No PIN yet: ask for one first and turn the lock on afterwards.
                        pinDialog.value = true
                        // Turning the lock on without a stored PIN leaves lockEnabled false. The
                        // dialog opens, and this flag records that the lock should be enabled once
                        // a PIN is set. The check reads secure.hasPin directly rather than the
                        // hasPin state.
                        pendingLockAfterPin = true
                    } else {
                        // Turning the lock off, or on when a PIN already exists, updates the state
                        // and the store together.
                        lockEnabled.value = on
                        settings.appLockEnabled = on
                    }
                },
            )
        }
        Spacer(Modifier.height(10.dp))
        // One dialog flag serves both setting and changing the PIN. Only the label depends on
        // hasPin.
        TextButton(onClick = { pinDialog.value = true }) {
            SettingsPinButtonLabel(hasPin)(this)
        }
        if (hasPin.value) {
            // Removing the PIN also turns the lock off if it was on, since the switch above never
            // enables the lock without a PIN. For example, lock on and PIN set gives lock off plus
            // pinRemovedLockNote, while lock off gives only pinRemovedNote.
            TextButton(onClick = {
                secure.clearPin()
                hasPin.value = false
                if (lockEnabled.value) {
                    lockEnabled.value = false
                    settings.appLockEnabled = false
                    note.value = pinRemovedLockNote
                } else {
                    note.value = pinRemovedNote
                }
            }) { SettingsScreenRemovePinLabel(this) }
        }

        Divider()

        // The button only raises confirmSignOut. The actual sign-out belongs to whatever observes
        // that flag.
        Button(
            onClick = { confirmSignOut.value = true },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onError,
            ),
        ) { SettingsScreenSignOutButtonLabel(this) }
        Text(
            text = stringResource(R.string.settings_signout_explainer),
            color = SentinelMuted,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 8.dp),
        )
        // The note shows only while it is non-null. Each action overwrites the previous message,
        // and nothing here clears it.
        note.value?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = SentinelMuted)
        }

        Divider()

        // Updates: the last check's answer and a manual check. The products page link shows only
        // when the feed names one for a newer version.
        Text(text = stringResource(R.string.settings_updates), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        val update = viewModel.updateResult
        Text(
            text = when (update) {
                null -> stringResource(R.string.update_not_checked)
                is UpdateCheck.Result.Available -> stringResource(R.string.update_available, update.versionName ?: "")
                UpdateCheck.Result.Current -> stringResource(R.string.update_current)
                UpdateCheck.Result.NoSignal -> stringResource(R.string.update_no_signal)
                is UpdateCheck.Result.Failed -> stringResource(R.string.update_failed)
            },
            color = SentinelMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = { viewModel.checkForUpdates(true) }, enabled = !viewModel.updateChecking) {
                SettingsUpdateCheckButtonLabel(viewModel)(this)
            }
            val page = (update as? UpdateCheck.Result.Available)?.productsPage
            if (page != null) {
                val uriHandler = LocalUriHandler.current
                TextButton(onClick = { uriHandler.openUri(page) }) { SettingsScreenOpenProductsPageLabel(this) }
            }
        }

        Divider()

        Text(text = stringResource(R.string.settings_about), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(10.dp))
        Image(
            painter = painterResource(R.drawable.sentinel_logo),
            contentDescription = stringResource(R.string.logo_description),
            modifier = Modifier.size(96.dp),
        )
        Spacer(Modifier.height(10.dp))
        // The version line combines the platform-supplied version name and version code through
        // one format string.
        Text(
            text = stringResource(R.string.settings_about_version, appVersionName(), appVersionCode()),
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            text = stringResource(R.string.settings_about_tagline),
            color = SentinelMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = stringResource(R.string.settings_about_server),
            color = SentinelMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = stringResource(R.string.settings_about_line),
            color = SentinelMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Platform-specific settings are appended after the about block, just above the bottom
        // spacer.
        PlatformExtraSettings(viewModel)

        Spacer(Modifier.height(28.dp))
    }
}
