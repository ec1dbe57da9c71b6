package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.alvorix.mailapp.data.mail.AddressBook

/** Suggestion row: the entry's display text as a single text line. */
@Composable
private fun AddressFieldEntryText(entry: AddressBook.Entry) {
    // Shows only the entry's display text, with no styling of its own.
    Text(entry.display)
}
