package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.Unit

// Shared composable lambda instances used by the message read screen.
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsMessageReadScreenLambdas {
  /**
   * Each entry wraps one fixed lambda once, so every caller shares the same instance rather than
   * building a new one per composition. The first argument is the group key and must stay distinct
   * across entries; false creates the wrapper untracked, as its block is never replaced.
   */
  @JvmStatic
  internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-1653162891, false, MessageReadScreenLambda1) as Function2<Composer, Int, Unit>

  /**
   * Field numbers do not follow the wrapped lambda's suffix: lambda_2 wraps
   * MessageReadScreenLambda12, and lambda_10 to lambda_13 wrap Lambda2 to Lambda5. Look entries up
   * by wrapped name, not position.
   */
  @JvmStatic
  internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(280628748, false, MessageReadScreenLambda12) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(-509403132, false, MessageReadScreenLambda17) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(711679329, false, MessageReadScreenLambda18) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(-1710259923, false, MessageReadScreenLambda19) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(-776086710, false, MessageReadScreenLambda20) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(-2125307508, false, MessageReadScreenLambda21) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(-1191134295, false, MessageReadScreenLambda22) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(1754612203, false, MessageReadScreenLambda23) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(-1606181880, false, MessageReadScreenLambda2) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(-2021229465, false, MessageReadScreenLambda3) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(-971038336, false, MessageReadScreenLambda4) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(352193833, false, MessageReadScreenLambda5) as Function2<Composer, Int, Unit>

  /**
   * Function3 entries take a RowScope receiver and fit only row-content slots such as button
   * content. The unchecked cast does not check arity, so a mismatch fails only when invoked.
   */
  @JvmStatic
  internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1264183455, false, MessageReadScreenLambda6) as Function3<RowScope, Composer, Int, Unit>

  @JvmStatic
  internal val lambda_15: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-988455594, false, MessageReadScreenLambda7) as Function3<RowScope, Composer, Int, Unit>

  @JvmStatic
  internal val lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-209408129, false, MessageReadScreenLambda8) as Function3<RowScope, Composer, Int, Unit>

  @JvmStatic
  internal val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1361826654, false, MessageReadScreenLambda9) as Function3<RowScope, Composer, Int, Unit>

  @JvmStatic
  internal val lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(538743369, false, MessageReadScreenLambda10) as Function3<RowScope, Composer, Int, Unit>

  @JvmStatic
  internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1221202892, false, MessageReadScreenLambda11) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_3 to lambda_9 wrap Lambda17 to Lambda23, so each suffix from 1 to 23 is used exactly
   * once.
   */
  @JvmStatic
  internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(-1166736279, false, MessageReadScreenLambda13) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(-409613433, false, MessageReadScreenLambda14) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val lambda_22: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1123804456, false, MessageReadScreenLambda15) as Function3<RowScope, Composer, Int, Unit>

  @JvmStatic
  internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(-1657055485, false, MessageReadScreenLambda16) as Function2<Composer, Int, Unit>
}
