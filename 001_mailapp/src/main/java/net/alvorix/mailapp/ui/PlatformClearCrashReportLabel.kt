package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of a text button.
internal val PlatformClearCrashReportLabel: @Composable RowScope.() -> Unit = {
  Text(stringResource(R.string.crash_clear))
}
