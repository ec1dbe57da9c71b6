/*
 * Draws the filled edit glyph as the compose-new-message icon, with a localized description that
 * accessibility services read out.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object FolderListScreenComposeIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.compose_new_message))
    }
}
