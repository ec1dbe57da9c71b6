/*
 * Acts as a RowScope content lambda for a button, labelling it by whether a PIN is set.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsPinButtonLabel(private val hasPin: MutableState<Boolean>) :
    @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading hasPin.value here makes the label recompose when the flag flips.
        Text(if (hasPin.value) stringResource(R.string.pin_change) else stringResource(R.string.pin_set))
    }
}
