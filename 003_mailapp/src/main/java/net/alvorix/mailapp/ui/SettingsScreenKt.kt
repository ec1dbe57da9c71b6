/*
 * Supplies ready-made composable lambdas for slots on the settings, sign-in and lock screens, each
 * drawing one Material3 Text from a string resource. A caller passes one of these vals where a
 * slot lambda is expected, instead of writing the lambda inline. The text is looked up through
 * stringResource each time the lambda is composed. Two lambda types are used, plain and
 * RowScope-receiver, and a val fits only a slot whose parameter type matches its own.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.Composable

/**
 * Each val is created once, when the object is first used, so every read returns the same lambda
 * instance rather than a new one per call site.
 */
object SettingsScreenKtSingletons {
    internal val signOutText: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(R.string.settings_sign_out))
        }

    internal val signInHostText: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(R.string.signin_host))
        }

    internal val signInImapPortText: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(R.string.signin_imap_port))
        }

    internal val lockTitleText: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(R.string.lock_title))
        }

    /**
     * From here to signOutExplainerText the receiver is RowScope, so these fit slots whose content runs
     * inside a Row; the others fit plain slots.
     */
    internal val lockPinHintText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(R.string.lock_pin_hint))
        }

    internal val lockPinWrongText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(R.string.lock_pin_wrong))
        }

    internal val lockBiometricText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(R.string.lock_biometric))
        }

    internal val lockUnlockPinText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(R.string.lock_unlock_pin))
        }

    /**
     * Same resource as signOutText, but kept separate because its RowScope receiver gives it a
     * different type; one cannot stand in for the other.
     */
    internal val signOutButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(R.string.settings_sign_out))
        }

    internal val signOutExplainerText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(R.string.settings_signout_explainer))
        }

    /**
     * The receiver goes back to plain here, so neither this nor pinRemovedLockNoteText can be
     * passed to a RowScope slot.
     */
    internal val pinRemovedNoteText: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(R.string.settings_pin_removed_note))
        }

    internal val pinRemovedLockNoteText: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(R.string.settings_pin_removed_lock_note))
        }

    /**
     * Like the lock texts above, this takes a RowScope receiver, and so does cancelText below, so
     * both fit only slots whose content runs inside a Row.
     */
    internal val pinExplainerText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(R.string.settings_pin_explainer))
        }

    internal val cancelText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(R.string.cancel))
        }

    internal val manualChecksText: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(R.string.settings_checks_manual_long))
        }

    internal val lockExplainerText: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(R.string.settings_lock_explainer))
        }

    internal val pinDialogTitleText: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(R.string.settings_pin_dialog_title))
        }
}
