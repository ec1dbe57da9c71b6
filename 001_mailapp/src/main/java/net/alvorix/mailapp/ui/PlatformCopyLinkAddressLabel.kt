/*
 * Composable text label for copying a link, drawn from string resources.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val PlatformCopyLinkAddressLabel: @Composable () -> Unit = {
  Text(stringResource(R.string.link_copy))
}
