/*
 * Renders settings_sign_out as Text, the same resource that SettingsScreenSignOutButtonLabel
 * shows, through invoke.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SettingsScreenSignOutLabel {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = stringResource(R.string.settings_sign_out))
    }
}
