/*
 * Localized read_move_loading text, held as a composable lambda field for a text slot.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MessageReadScreenMoveLoadingLabel {
    val content: @Composable () -> Unit = {
        Text(text = stringResource(R.string.read_move_loading))
    }
}
