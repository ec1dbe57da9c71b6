package net.alvorix.mailapp.desktop

import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import java.io.File
import net.alvorix.mailapp.data.CrashCapture
import net.alvorix.mailapp.data.CrashDeviceInfo
import net.alvorix.mailapp.data.DesktopKv
import net.alvorix.mailapp.data.DesktopStoresKt
import net.alvorix.mailapp.ui.AppRoot
import net.alvorix.mailapp.ui.painterResource
import net.alvorix.mailapp.ui.rememberMailViewModel
import net.alvorix.mailapp.ui.theme.SentinelTheme

fun main(args: Array<String>) {
    val storage = DesktopStoresKt(File(DesktopKv.configDir(), "last-crash-report.txt"))
    // Desktop has no device maker, so os.name fills the manufacturer field.
    val capture = CrashCapture(storage, {
        val os = System.getProperty("os.name") ?: "unknown"
        CrashDeviceInfo(
            manufacturer = os,
            model = System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")",
            appVersion = "1.1.1",
            appVersionCode = 3L,
        )
    }) { it.printStackTrace() }
    // Published before the handler is installed so other code reaches this same capture.
    DesktopCrash.capture = capture
    capture.installDefaultHandler()

    application {
        // Tray icon resource id
        val trayIconPainter = painterResource(10002)
        val trayState = rememberTrayState()
        // Shared through DesktopTray so code outside this composition can reach the tray.
        DesktopTray.state = trayState

        Tray(
            icon = trayIconPainter,
            state = trayState,
            tooltip = "Sentinel Mail",
        )

        val windowState = WindowState(
            size = DpSize(1180.dp, 800.dp),
        )

        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = "Sentinel Mail",
            icon = trayIconPainter,
        ) {
            SentinelTheme {
                val viewModel = rememberMailViewModel()
                // Parsed once per window composition. The flag passed after it is true exactly
                // when a mailto argument was found.
                val initialCompose = remember { MailtoLink.firstMailtoArgument(args) }
                AppRoot(viewModel, null, null, 0, {}, initialCompose, initialCompose != null, {})
            }
        }
    }
}
