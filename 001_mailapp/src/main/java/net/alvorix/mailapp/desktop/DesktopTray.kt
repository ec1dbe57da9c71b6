package net.alvorix.mailapp.desktop

import androidx.compose.ui.window.TrayState

/** Shared handle to the system tray's [TrayState]. */
object DesktopTray {
    /**
     * Volatile so threads other than the one running main see the assigned tray state.
     */
    @Volatile
    @JvmStatic
    var state: TrayState? = null
}
