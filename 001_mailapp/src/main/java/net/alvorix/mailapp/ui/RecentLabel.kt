/*
 * Shows the given recent string as plain unstyled text, nothing more.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RecentLabel(recent: String) {
    Text(recent)
}
