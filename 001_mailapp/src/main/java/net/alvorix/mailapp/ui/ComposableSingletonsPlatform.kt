package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.Unit

// Shared composable lambda instances used by the platform UI.
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsPlatform {
  /**
   * Entries 1 and 2 take a RowScope receiver for button labels, while 3 and 4 fill plain slots.
   * Each is built once and shared, and keys must stay distinct.
   */
  @JvmStatic
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(245415127, false, PlatformLambda1) as Function3<RowScope, Composer, Int, Unit>

  @JvmStatic
  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-548170078, false, PlatformLambda2) as Function3<RowScope, Composer, Int, Unit>

  @JvmStatic
  internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(1165821102, false, PlatformLambda3) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(953632919, false, PlatformLambda4) as Function2<Composer, Int, Unit>
}
