/*
 * Shows a recent subject string as plain, unstyled text.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RecentSubjectText(recent: String) {
    Text(recent)
}
