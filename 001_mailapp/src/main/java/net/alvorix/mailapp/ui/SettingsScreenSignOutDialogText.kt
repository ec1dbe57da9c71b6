/*
 * Renders the sign-out dialog body string resource as Text; invoke takes no arguments.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SettingsScreenSignOutDialogText {
    @Composable
    operator fun invoke() {
        Text(text = stringResource(R.string.settings_signout_body))
    }
}
