package net.alvorix.mailapp.ui

import androidx.compose.runtime.Composable

/**
 * Holds fixed text blocks as vals, so every use shares one instance instead of building a new
 * lambda each time; none captures state.
 */
object SettingsScreenKtSingletons {
    internal val signOutText: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(154))
        }

    internal val signInHostText: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(165))
        }

    internal val signInImapPortText: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(166))
        }

    internal val lockTitleText: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(169))
        }

    /**
     * From here to signOutExplainerText the receiver is RowScope, so these fit slots whose content runs
     * inside a Row; the others fit plain slots.
     */
    internal val lockPinHintText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(172))
        }

    internal val lockPinWrongText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(173))
        }

    internal val lockBiometricText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(174))
        }

    internal val lockUnlockPinText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(175))
        }

    /**
     * Same resource as signOutText, but kept separate because its RowScope receiver gives it a
     * different type; one cannot stand in for the other.
     */
    internal val signOutButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(154))
        }

    internal val signOutExplainerText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(200))
        }

    internal val pinRemovedNoteText: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(198))
        }

    internal val pinRemovedLockNoteText: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(199))
        }

    internal val pinExplainerText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(191))
        }

    internal val cancelText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(5))
        }

    internal val manualChecksText: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(187))
        }

    internal val lockExplainerText: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(189))
        }

    internal val pinDialogTitleText: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(190))
        }
}
