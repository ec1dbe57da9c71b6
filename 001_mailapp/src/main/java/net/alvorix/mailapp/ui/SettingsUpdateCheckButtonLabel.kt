/*
 * Provides a RowScope button label that shows the checking text while the view model reports an
 * update check in progress, else the check text.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SettingsUpdateCheckButtonLabel(private val viewModel: MailViewModel) :
    @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (viewModel.updateChecking) stringResource(R.string.settings_update_checking)
        else stringResource(R.string.settings_update_check))
    }
}
