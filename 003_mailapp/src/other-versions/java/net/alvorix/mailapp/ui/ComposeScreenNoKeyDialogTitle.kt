package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposeScreenNoKeyDialogTitle : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Dialog title; its body text comes from ComposeScreenNoKeyDialogText.
        Text(stringResource(R.string.dlg_compose_no_key_title))
    }
}
