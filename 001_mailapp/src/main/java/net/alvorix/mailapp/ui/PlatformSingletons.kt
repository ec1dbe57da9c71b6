/*
 * Holds the label lambdas as composable lambda instances, each created once when the object
 * initializes and shared by all callers. Crash-report labels carry a RowScope receiver, so they
 * get three-argument function types; link labels have none, so they get two.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the platform UI.
@Suppress("UNCHECKED_CAST")
object PlatformSingletons {
  /**
   * The cast only holds because the wrapped lambda has a RowScope receiver.
   */
  @JvmStatic
  internal val saveCrashReportLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(245415127, false, PlatformSaveCrashReportLabel) as Function3<RowScope, Composer, Int, Unit>

  @JvmStatic
  internal val clearCrashReportLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-548170078, false, PlatformClearCrashReportLabel) as Function3<RowScope, Composer, Int, Unit>

  /**
   * No receiver here, so only the Composer and Int arguments remain.
   */
  @JvmStatic
  internal val openLinkLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(1165821102, false, PlatformOpenLinkLabel) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val copyLinkAddressLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(953632919, false, PlatformCopyLinkAddressLabel) as Function2<Composer, Int, Unit>
}
