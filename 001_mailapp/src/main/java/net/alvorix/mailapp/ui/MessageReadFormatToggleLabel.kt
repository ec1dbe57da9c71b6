package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class MessageReadFormatToggleLabel(
    private val formatted: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        // The label follows the formatted state: resource 71 while formatted, 70 otherwise.
        Text(text = stringResource(if (formatted.value) 71 else 70))
    }
}
