package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposeScreenNoKeyDialogText : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Dialog body text, shown under the title from ComposeScreenNoKeyDialogTitle.
        Text(stringResource(R.string.dlg_compose_no_key_msg))
    }
}
