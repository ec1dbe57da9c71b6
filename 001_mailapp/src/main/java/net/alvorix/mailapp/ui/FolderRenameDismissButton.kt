/*
 * Renders a cancel button that closes the folder dialog by setting the shared dialog state to
 * null.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun FolderRenameDismissButton(dialog: androidx.compose.runtime.MutableState<FolderDialog?>) {
    TextButton(onClick = { dialog.value = null }) {
        Text(stringResource(Res.string.cancel))
    }
}
