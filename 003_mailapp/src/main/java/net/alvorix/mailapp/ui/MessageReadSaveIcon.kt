package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Save icon; screen readers announce "Save" for it.
 */
@Composable
internal fun MessageReadSaveIcon() {
    Icon(Icons.Default.Save, contentDescription = stringResource(Res.string.save))
}
