/*
 * Keeps a label lambda with a RowScope receiver, so it can be invoked only where a RowScope is in
 * scope.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MessageReadScreenCancelButtonLabel {
  val content: @Composable RowScope.() -> Unit = {
    Text(stringResource(5))
  }
}
