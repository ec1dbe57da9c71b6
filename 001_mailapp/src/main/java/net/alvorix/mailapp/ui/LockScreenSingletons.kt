/*
 * Keeps two composable lambdas that show the same PIN-unlock string, each created once in the
 * object so callers reuse them.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object LockScreenSingletons {
   /**
    * A plain lambda, unlike the RowScope one below.
    */
   @JvmStatic
   val unlockWithPinLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.lock_unlock_pin))
   }

   // Content of the lock screen's outlined button
   @JvmStatic
   val unlockButtonContent: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.lock_unlock_pin))
   }
}
