/*
 * Holds one long-lived composable wrapper for each read-screen label, icon and button body. Each
 * wrapper is made from the matching Any-typed value in MessageReadScreenParts and cast to the
 * Composer-taking function shape its slot needs. All entries are created together, in declaration
 * order, the first time the object is accessed, and each reads its Parts value at that moment. If
 * any one of those reads throws, the whole object fails to initialize. Callers take an entry as a
 * ready slot value instead of writing a new lambda.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the message read screen.
@Suppress("UNCHECKED_CAST")
object MessageReadScreenSingletons {
  /**
   * Each entry wraps one fixed lambda once, so every caller shares the same instance rather than
   * building a new one per composition. The first argument is the group key and must stay distinct
   * across entries; false creates the wrapper untracked, as its block is never replaced.
   */
  @JvmStatic
  internal val backIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-1653162891, false, MessageReadBackIconLambda) as Function2<Composer, Int, Unit>

  /**
   * Wraps a lambda that calls MessageReadMoreIcon. The wrapper keeps no state, so what this slot
   * draws changes only in that function.
   */
  @JvmStatic
  internal val moreIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(280628748, false, MessageReadMoreIconLambda) as Function2<Composer, Int, Unit>

  /**
   * This and markUnreadIcon wrap lambdas that call the mark-unread objects, giving the same text
   * and icon that the menu row builds inline.
   */
  @JvmStatic
  internal val markUnreadLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(-509403132, false, MessageReadScreenMarkUnreadLabelLambda) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val markUnreadIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(711679329, false, MessageReadScreenMarkUnreadIconLambda) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val snoozeLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(-1710259923, false, MessageReadScreenSnoozeLabelLambda) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val snoozeIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-776086710, false, MessageReadScreenSnoozeIconLambda) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val moveLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(-2125307508, false, MessageReadScreenMoveLabelLambda) as Function2<Composer, Int, Unit>

  /**
   * Its source is a get() value returning MessageReadScreenMoveIcon.content, so this wraps the
   * very lambda the menu passes as its move leadingIcon.
   */
  @JvmStatic
  internal val moveIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-1191134295, false, MessageReadScreenMoveIconLambda) as Function2<Composer, Int, Unit>

  /**
   * Wraps MessageReadScreenArchiveLabel.content, the same lambda the menu uses as the archive text
   * slot.
   */
  @JvmStatic
  internal val archiveLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(1754612203, false, MessageReadScreenArchiveLabelLambda) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val archiveIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-1606181880, false, MessageReadScreenArchiveIconLambda) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val deleteIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-2021229465, false, MessageReadScreenDeleteIconLambda) as Function2<Composer, Int, Unit>

  /**
   * The loading and reload labels both wrap stored Text lambdas that take no receiver, so they fit
   * plain slots, unlike the row entries below.
   */
  @JvmStatic
  internal val moveLoadingLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(-971038336, false, MessageReadScreenMoveLoadingLabelLambda) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val moveReloadLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(352193833, false, MessageReadScreenMoveReloadLabelLambda) as Function2<Composer, Int, Unit>

  /**
   * Function3 entries take a RowScope receiver and fit only row-content slots such as button
   * content. The unchecked cast does not check arity, so a mismatch fails only when invoked.
   */
  @JvmStatic
  internal val retryButtonLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1264183455, false, MessageReadScreenRetryButtonLabelLambda) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Reply, reply-all and forward each wrap a block holding a decorative icon with a 6dp end gap
   * followed by its label, so one slot fills the whole button row.
   */
  @JvmStatic
  internal val replyButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-988455594, false, MessageReadScreenReplyButtonContentLambda) as Function3<RowScope, Composer, Int, Unit>

  @JvmStatic
  internal val replyAllButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-209408129, false, MessageReadScreenReplyAllButtonContentLambda) as Function3<RowScope, Composer, Int, Unit>

  @JvmStatic
  internal val forwardButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1361826654, false, MessageReadScreenForwardButtonContentLambda) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The source takes RowScope as a parameter and calls MessageReadMoveButtonLabel on it.
   */
  @JvmStatic
  internal val moveButtonLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(538743369, false, MessageReadMoveButtonLabelLambda) as Function3<RowScope, Composer, Int, Unit>

  @JvmStatic
  internal val trashButtonLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1221202892, false, MessageReadTrashButtonLabelLambda) as Function3<RowScope, Composer, Int, Unit>

  @JvmStatic
  internal val saveIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-1166736279, false, MessageReadSaveIconLambda) as Function2<Composer, Int, Unit>

  @JvmStatic
  internal val emptyContent: Function2<Composer, Int, Unit> = composableLambdaInstance(-409613433, false, MessageReadScreenEmptyContentLambda) as Function2<Composer, Int, Unit>

  /**
   * Here the scope is passed as an ordinary argument to MessageReadScreenDeleteButtonLabel.
   */
  @JvmStatic
  internal val deleteButtonLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1123804456, false, MessageReadScreenDeleteButtonLabelLambda) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Wraps a call to the MessageReadScreenSnoozeTitle object, whose Text reads snooze_title.
   */
  @JvmStatic
  internal val snoozeTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(-1657055485, false, MessageReadScreenSnoozeTitleLambda) as Function2<Composer, Int, Unit>
}
