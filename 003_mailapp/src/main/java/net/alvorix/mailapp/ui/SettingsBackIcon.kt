/*
 * Draws an arrow-back icon whose only label is its localized content description, which
 * accessibility services read.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun SettingsBackIcon() {
    Icon(Icons.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
}
