package net.alvorix.mailapp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import net.alvorix.mailapp.data.DesktopMailCache
import net.alvorix.mailapp.data.DesktopSecureStore
import net.alvorix.mailapp.data.DesktopSettingsStore
import net.alvorix.mailapp.desktop.DesktopCrash
import net.alvorix.mailapp.desktop.DesktopNotify

/** The window's view model over the desktop stores; closed when it leaves the composition. */
@Composable
fun rememberMailViewModel(): MailViewModel {
    val viewModel = remember {
        MailViewModel(
            secureStore = DesktopSecureStore(),
            settingsStore = DesktopSettingsStore(),
            cache = DesktopMailCache(),
            // Sign-out already clears the cache, the account and the settings; nothing else to do here.
            onSignOutPlatform = {},
            crashCapture = DesktopCrash.capture,
            onNewMailArrived = DesktopNotify::newMail,
            updateVersionCode = appVersionCode(),
        )
    }
    DisposableEffect(viewModel) { onDispose { viewModel.close() } }
    return viewModel
}
