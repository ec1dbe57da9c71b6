/*
 * Renders, as plain text, the string that stringResource returns for labelRes.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ErrorLabel(val labelRes: Int) {
    @Composable
    operator fun invoke() {
        Text(stringResource(labelRes))
    }
}
