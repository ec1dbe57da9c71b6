/*
 * Localized archive action label, held as a composable lambda field.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MessageReadScreenArchiveLabel {
    val content: @Composable () -> Unit = {
        Text(text = stringResource(R.string.read_archive))
    }
}
