package net.alvorix.mailapp.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import java.awt.GraphicsEnvironment
import javax.swing.JOptionPane
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * A single human-readable message for the fatal-error screen, or null when all is well.
 * Setting it swaps the UI over to a full-window "something went wrong" screen.
 */
private var fatalErrorMessage by mutableStateOf<String?>(null)

/**
 * Root coroutine scope for the whole desktop app. A CoroutineExceptionHandler on it means a
 * crash *inside* launched work (e.g. on a background dispatcher) still routes to a plain-English
 * notice instead of vanishing or taking the process down.
 */
private val appExceptionHandler = CoroutineExceptionHandler { _, throwable ->
    reportFatal(throwable)
}

/**
 * SupervisorJob keeps one failed child from cancelling the rest of appScope, so the handler sees
 * each failure on its own.
 */
private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main + appExceptionHandler)

/** Maps a raw Throwable to a friendly, human sentence (no raw stack traces shown to a user). */
private fun plainMessageFor(throwable: Throwable): String = when (throwable) {
    is LinkageError -> "Sentinel Mail could not start because a required system library could not be loaded (${throwable::class.java.simpleName}). " +
        "A system library the app needs is missing or incompatible on this device. " +
        "Reinstalling the app, or installing the missing system library, should fix this."
    else -> "Something went wrong in Sentinel Mail and that part of the app stopped. " +
        "Your mail is still on the server. Try restarting the app; if this keeps happening, note what you were doing when it appeared."
}

/** Logs the real crash to stderr (for a support/debug trail) and switches the UI to the friendly screen. */
private fun reportFatal(throwable: Throwable) {
    // The class name, message and stack trace go to stderr only; the user sees just the
    // plainMessageFor sentence.
    System.err.println("Sentinel Mail: unhandled error: ${throwable.javaClass.name}: ${throwable.message}")
    throwable.printStackTrace(System.err)
    // Writing this state is what makes the composition in main open the recovery window on its
    // next pass.
    fatalErrorMessage = plainMessageFor(throwable)
}

/**
 * Shows a one-shot plain-English error dialog for faults that land *before* the Compose window is
 * ready (startup). Uses a Swing dialog so it works even when Skia/Compose itself is
 * what just failed; falls back to stderr alone on a headless machine where showing a dialog
 * isn't possible.
 */
private fun showPlainMessageAndExit(message: String) {
    // Written to stderr first so the text survives even when no dialog can be shown.
    System.err.println("Sentinel Mail: $message")
    try {
        // On a headless JVM showMessageDialog throws HeadlessException, so the dialog is skipped
        // there instead of relying on the catch.
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(null, message, "Sentinel Mail", JOptionPane.ERROR_MESSAGE)
        }
    } catch (t: Throwable) {
        // Could not even show a dialog (e.g. no display) — stderr is all we have left.
        System.err.println("Sentinel Mail: could not show the startup message (${t.javaClass.simpleName})")
    }
}

fun main(args: Array<String>) {
    // Catches anything that escapes every try/catch on a thread (e.g. a Compose
    // rendering crash later in the session) before the thread dies.
    Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
        reportFatal(throwable)
        // For a startup-class fatal (a system library that could not be linked),
        // also show a plain message dialog.
        if (throwable is LinkageError) {
            // A LinkageError may mean the Compose window itself cannot draw, so the same text also
            // goes to a Swing dialog after reportFatal has logged it.
            showPlainMessageAndExit(plainMessageFor(throwable))
        }
    }

    // Touch the root exception handler on appScope.

    try {
        application {
            // remember keeps one notifier for the life of the composition instead of building a
            // new one on each recomposition.
            val notifier = remember { DesktopNotifier() }

            // Keyed on Unit, so channels are created once when the composition starts, not again
            // on recomposition.
            LaunchedEffect(Unit) {
                notifier.createChannels()
            }

            // Normal, healthy path: the app UI.
            AppUi(
                secure = DesktopSecureStore(),
                settings = DesktopSettingsStore(),
                notifier = notifier
            )

            // If anything below us crashed and set a friendly message, show a full-window recovery
            // card instead of an empty/broken window — never the raw stack trace.
            fatalErrorMessage?.let { message ->
                Window(
                    onCloseRequest = { exitApplication() },
                    title = "Sentinel Mail – Something went wrong"
                ) {
                    Box(modifier = Modifier.fillMaxSize().padding(24.dp)) {
                        Card(modifier = Modifier.padding(24.dp).widthIn(max = 560.dp)) {
                            Column(modifier = Modifier.padding(24.dp)) {
                                Text(
                                    text = "Something went wrong",
                                    style = MaterialTheme.typography.headlineSmall,
                                    color = MaterialTheme.colorScheme.error
                                )
                                Spacer(Modifier.height(12.dp))
                                Text(message, style = MaterialTheme.typography.bodyMedium)
                                Spacer(Modifier.height(20.dp))
                                // exitApplication ends the whole application, closing the main app
                                // window as well as this one.
                                Button(onClick = { exitApplication() }) { Text("Close") }
                            }
                        }
                    }
                }
            }
        }
    } catch (e: LinkageError) {
        // The application{} block itself threw before the window-local fatal-error screen
        // could exist.
        showPlainMessageAndExit(plainMessageFor(e))
    } catch (e: Throwable) {
        // Anything else escaping the window loop: report it on stderr and in a dialog.
        showPlainMessageAndExit(plainMessageFor(e))
    }
}
