package net.alvorix.mailapp.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import java.awt.GraphicsEnvironment
import java.io.File
import javax.swing.JOptionPane
import net.alvorix.mailapp.data.CrashCapture
import net.alvorix.mailapp.data.CrashDeviceInfo
import net.alvorix.mailapp.data.DesktopCrashReportStorage
import net.alvorix.mailapp.data.DesktopKv
import net.alvorix.mailapp.ui.AppRoot
import net.alvorix.mailapp.ui.R
import net.alvorix.mailapp.ui.painterResource
import net.alvorix.mailapp.ui.rememberMailViewModel
import net.alvorix.mailapp.ui.theme.SentinelTheme

/** Holds a plain-language message when something breaks so badly the app cannot stay up. */
internal var fatalErrorMessage by mutableStateOf<String?>(null)

/**
 * Only LinkageError gets wording that names the error class; every other throwable gets the
 * generic wording.
 */
private fun plainMessageFor(t: Throwable): String = when (t) {
    is LinkageError ->
        "Sentinel Mail could not start because a required system library could not be " +
            "loaded (${t.javaClass.simpleName}). A system library the app needs is missing or " +
            "incompatible on this device. Reinstalling the app, or installing the missing " +
            "system library, should fix this."
    else ->
        "Something went wrong in Sentinel Mail and that part of the app stopped. Your mail " +
            "is still on the server. Try restarting the app; if this keeps happening, note what " +
            "you were doing when it appeared."
}

/** Funnels every fatal-path report into one place: the full technical error goes to stderr,
 *  and only the plain-language wording is set as the message shown to the user. */
private fun reportFatal(t: Throwable) {
    System.err.println("Sentinel Mail: unhandled error: ${t.javaClass.name}: ${t.message}")
    t.printStackTrace(System.err)
    fatalErrorMessage = plainMessageFor(t)
}

/** Logs the message to stderr and, when a display is available, shows it in a blocking
 *  error dialog. A failure to show the dialog is only logged. */
private fun showPlainMessageAndExit(message: String) {
    System.err.println("Sentinel Mail: $message")
    // runCatching keeps a dialog failure from throwing out of the uncaught-exception handler or
    // out of main's catch blocks.
    runCatching {
        // When headless, no dialog is shown and stderr holds the only copy of the message.
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(
                null,
                message,
                "Sentinel Mail",
                JOptionPane.ERROR_MESSAGE,
            )
        }
    }.onFailure {
        System.err.println(
            "Sentinel Mail: could not show the startup message (${it.javaClass.simpleName})",
        )
    }
}

@OptIn(ExperimentalComposeUiApi::class)
fun main(args: Array<String>) {
    // Catches an uncaught failure on any thread and reports it in plain language; the crash
    // capture installed below records the report file first, then chains to this handler.
    Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
        reportFatal(throwable)
        // A LinkageError (e.g. a missing or broken native library) also gets a blocking dialog.
        if (throwable is LinkageError) {
            showPlainMessageAndExit(plainMessageFor(throwable))
        }
    }
    val storage = DesktopCrashReportStorage(File(DesktopKv.configDir(), "last-crash-report.txt"))
    // Desktop has no device maker, so os.name fills the device label.
    val capture = CrashCapture(storage, {
        val os = System.getProperty("os.name") ?: "unknown"
        CrashDeviceInfo(
            deviceLabel = os,
            systemLabel = System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")",
            appVersionName = "1.1.1",
            appVersionCode = 3L,
        )
    }) { it.printStackTrace() }
    // Published before the handler is installed so other code reaches this same capture.
    DesktopCrash.capture = capture
    capture.installDefaultHandler()

    try {
    application {
        // Tray icon resource id
        val trayIconPainter = painterResource(R.drawable.mail_mark)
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

        // A failure inside the window goes to the default handler (crash report, fatal-error
        // screen) instead of closing the window.
        CompositionLocalProvider(
            LocalWindowExceptionHandlerFactory provides WindowExceptionHandlerFactory {
                WindowExceptionHandler { Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), it) }
            },
        ) {
            Window(
                onCloseRequest = ::exitApplication,
                state = windowState,
                title = "Sentinel Mail",
                icon = trayIconPainter,
            ) {
                SentinelTheme {
                    // The theme's background fills the window (a desktop window starts white).
                    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        // The fatal-error screen replaces the mail app until it is dismissed.
                        if (fatalErrorMessage != null) MainSingletons.fatalErrorOrMailApp() else {
                            val viewModel = rememberMailViewModel()
                            // Parsed once per window composition. The nonce passed after it is 1
                            // exactly when a mailto argument was found.
                            val initialCompose = remember { MailtoLink.firstMailtoArgument(args) }
                            AppRoot(viewModel, null, null, 0, {}, initialCompose, if (initialCompose != null) 1 else 0, {})
                        }
                    }
                }
            }
        }
    }
    } catch (t: Throwable) {
        // application{} failed, at startup included, before the window's own error screen could.
        showPlainMessageAndExit(plainMessageFor(t))
    }
}
