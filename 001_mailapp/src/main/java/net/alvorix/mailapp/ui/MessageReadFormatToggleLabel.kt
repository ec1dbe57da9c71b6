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
        // The label names the other view: plain while formatted, formatted otherwise.
        Text(text = stringResource(if (formatted.value) R.string.read_view_plain else R.string.read_view_formatted))
    }
}
