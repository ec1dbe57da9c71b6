/*
 * Lists address-book suggestions as dropdown items; clicking one merges that entry into the
 * field's current text through AddressBook.applyPick and hands the result to onValueChange.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.alvorix.mailapp.data.mail.AddressBook

@Composable
internal fun ColumnScope.AddressFieldMenu(
    suggestions: List<AddressBook.Entry>,
    onValueChange: (String) -> Unit,
    value: String
) {
    // An empty suggestion list adds no items.
    suggestions.forEach { entry ->
        DropdownMenuItem(
            text = { Text(entry.display) },
            onClick = { onValueChange(AddressBook.applyPick(value, entry)) },
        )
    }
}
