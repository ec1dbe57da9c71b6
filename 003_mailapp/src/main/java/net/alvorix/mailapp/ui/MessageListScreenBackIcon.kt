/*
 * Shared back-arrow icon composable; its content description comes from a numeric string resource
 * id.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val MessageListScreenBackIcon: @Composable () -> Unit = {
  Icon(Icons.Filled.ArrowBack, stringResource(242))
}
