/*
 * Looks up the string for a resource id and shows it unstyled.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun StatusLabel(label: Int) {
    Text(stringResource(label))
}
