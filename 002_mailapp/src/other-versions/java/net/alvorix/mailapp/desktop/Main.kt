package net.alvorix.mailapp.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.application
import java.awt.GraphicsEnvironment
import javax.swing.JOptionPane
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Holds a plain-language message when something breaks so badly the app cannot stay up. */
private var fatalErrorMessage by mutableStateOf<String?>(null)

/**
 * Top-of-the-call-stack safety net. Any failure that escapes a coroutine in [appScope]
 * reaches this handler, which reports it through [reportFatal] instead of tearing
 * down the desktop window with a raw JVM stack trace.
 */
private val appExceptionHandler = CoroutineExceptionHandler { _, exception ->
    reportFatal(exception)
}

/**
 * SupervisorJob lets one child coroutine fail without cancelling its siblings or the scope, and
 * the failure goes to appExceptionHandler.
 */
private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main + appExceptionHandler)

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

fun main() {
    // Catches an uncaught failure on any thread and reports it in plain language.
    Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
        reportFatal(throwable)
        // A LinkageError (e.g. a missing or broken native library) also gets a blocking dialog.
        if (throwable is LinkageError) {
            showPlainMessageAndExit(plainMessageFor(throwable))
        }
    }
    try {
        // application blocks until the app exits; a failure escaping it, including at startup,
        // lands in the catches below.
        application {
            // Reading fatalErrorMessage here subscribes the composition to it, so App recomposes
            // when reportFatal sets it.
            App(fatalErrorMessage)
        }
    } catch (e: LinkageError) {
        showPlainMessageAndExit(plainMessageFor(e))
    } catch (t: Throwable) {
        showPlainMessageAndExit(plainMessageFor(t))
    }
}
