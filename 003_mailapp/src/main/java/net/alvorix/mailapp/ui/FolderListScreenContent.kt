/*
 * Returns a composable lambda bound to two state holders passed in by the caller. Typing writes
 * straight into dialogText, and the error line shows only while dialogError holds a non-null
 * string. Nothing here validates or clears either value.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.ui.theme.sentinelMuted

// Body of the folder name dialog: intro text, name field and an optional error line.
internal fun FolderListScreenContent(dialogText: MutableState<String>, dialogError: MutableState<String?>): @Composable () -> Unit = {
    Column {
        Text(
            text = stringResource(R.string.folder_new_explainer),
            color = sentinelMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(10.dp))
        // The field shows dialogText.value and only changes when onValueChange writes the typed
        // text back, so the shared state and the field always agree.
        OutlinedTextField(
            value = dialogText.value,
            onValueChange = { dialogText.value = it },
            label = { Text(stringResource(R.string.folder_new_hint)) },
            singleLine = true,
        )
        // A null error skips both the spacer and the text, so no stray 8 dp gap is left under the
        // field.
        dialogError.value?.let { err ->
            Spacer(Modifier.height(8.dp))
            Text(
                text = err,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
