/*
 * Draws the filled edit icon and gives screen readers the localized compose-email string as its
 * content description.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun MessageListScreenNewMessageIcon() {
    Icon(Icons.Default.Edit, contentDescription = stringResource(Res.string.compose_email))
}
