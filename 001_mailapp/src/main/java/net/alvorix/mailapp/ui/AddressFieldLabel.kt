package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label text of the address field. */
@Composable
internal fun AddressFieldLabel(label: String) {
    // Renders the label exactly as passed, with no styling of its own.
    Text(label)
}
