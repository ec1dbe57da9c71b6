/*
 * Lays out the rename dialog body: a muted explainer, a single-line name field and an optional
 * error line. Both states belong to the caller, which reads the typed name and sets or clears the
 * error.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.ui.theme.sentinelMuted

@Composable
internal fun FolderRenameFieldsContent(dialogText: androidx.compose.runtime.MutableState<String>, dialogError: androidx.compose.runtime.MutableState<String?>) {
    Column {
        Text(stringResource(R.string.folder_rename_explainer), color = sentinelMuted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(10.dp))
        // Every keystroke writes straight into the caller's state, so the field shows whatever
        // that state holds.
        OutlinedTextField(value = dialogText.value, onValueChange = { dialogText.value = it }, singleLine = true, label = { Text(stringResource(Res.string.folder_name_title)) })
        dialogError.value?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
