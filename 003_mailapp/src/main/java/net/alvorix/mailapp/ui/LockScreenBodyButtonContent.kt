package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// OutlinedButton content
internal val LockScreenBodyButtonContent: @Composable RowScope.() -> Unit = {
  Text(stringResource(R.string.lock_body))
}
