package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class MessageReadSnoozeDismissButton(
    private val snoozeOpen: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // remember keeps one click lambda across recompositions; clicking only sets snoozeOpen to
        // false.
        TextButton(onClick = remember { { snoozeOpen.value = false } }) {
            Text("—")
        }
    }
}
