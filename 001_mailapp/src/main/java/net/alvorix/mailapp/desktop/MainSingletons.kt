/*
 * Holds the desktop window as a chain of composable lambdas: mainWindow opens the window and
 * passes themedWindowContent as its content, which wraps fatalErrorOrMailApp in SentinelTheme.
 * fatalErrorOrMailApp reads fatalErrorMessage each time it composes and shows either an error
 * panel or the mail UI. Each lambda is a val, so Window and SentinelTheme get the same lambda
 * instance on every composition.
 */
package net.alvorix.mailapp.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import net.alvorix.mailapp.ui.AppRoot
import net.alvorix.mailapp.ui.R
import net.alvorix.mailapp.ui.painterResource
import net.alvorix.mailapp.ui.rememberMailViewModel
import net.alvorix.mailapp.ui.theme.SentinelTheme

internal object MainSingletons {
    /**
     * Used as the Button content slot in the error panel, so it takes the RowScope receiver that
     * Button gives its content.
     */
    internal val continueButtonLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Continue") }
    // Shows the fatal error screen while an error is pending, otherwise the mail app.
    internal val fatalErrorOrMailApp: @Composable () -> Unit = {
        val error = fatalErrorMessage
        if (error != null) {
            Column(modifier = Modifier.padding(24.dp)) {
                Text(text = "Sentinel Mail ran into a problem", style = MaterialTheme.typography.titleLarge)
                Spacer(modifier = Modifier.height(12.dp))
                Text(text = error, style = MaterialTheme.typography.bodyLarge)
                Spacer(modifier = Modifier.height(16.dp))
                // Setting fatalErrorMessage to null makes the next composition of this lambda take
                // the mail app branch.
                Button(onClick = { fatalErrorMessage = null }, content = continueButtonLabel)
            }
        } else {
            val viewModel = rememberMailViewModel()
            AppRoot(viewModel, null, null, 0, {})
        }
    }
    internal val themedWindowContent: @Composable (FrameWindowScope.() -> Unit) = { SentinelTheme(content = fatalErrorOrMailApp) }
    /**
     * Closing this window calls exitApplication, which ends the whole application scope, not just
     * this window; the window opens at 1180 by 800 dp.
     */
    internal val mainWindow: @Composable (ApplicationScope.() -> Unit) = {
        val appIcon: Painter = painterResource(R.drawable.mail_mark)
        Window(onCloseRequest = { exitApplication() }, state = WindowState(size = DpSize(1180.dp, 800.dp)), title = "Sentinel Mail", icon = appIcon, content = themedWindowContent)
    }
}
