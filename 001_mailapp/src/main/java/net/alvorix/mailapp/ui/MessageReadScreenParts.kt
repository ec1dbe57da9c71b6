/*
 * Connects the message actions menu to the caller's shared state and holds the composable lambdas
 * that MessageReadScreenSingletons wraps. A click flows from a menu item into the local run
 * helper, which closes the menu and calls act. act refuses the click while busy is true; otherwise
 * it sets busy and hands everything to runAction. The move and snooze items run nothing themselves
 * and only flip moveOpen or snoozeOpen. Every MutableState passed in belongs to the caller and is
 * written here, never created here.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Runs an action that takes the message away from this screen, then leaves it. A second action
 * while one runs is ignored.
 */
internal fun act(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    viewModel: MailViewModel,
    onGone: () -> Unit,
    error: MutableState<String?>,
    action: suspend () -> Unit,
) {
    // The check and the set both run synchronously on the click, before anything is launched, so a
    // second tap finds busy true and returns. Nothing in this function sets busy back to false.
    if (busy.value) return
    busy.value = true
    runAction(scope, busy, viewModel, onGone, error, action)
}

/** The message actions menu: mark unread, move, snooze, archive, delete. Each item closes it. */
@Composable
internal fun ColumnScope.messageMenuContent(
    viewModel: MailViewModel,
    folder: String,
    uid: Long,
    onGone: () -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    menuOpen: MutableState<Boolean>,
    snoozeOpen: MutableState<Boolean>,
    moveOpen: MutableState<Boolean>,
) {
    // Closes the menu before calling act, so even a click that act drops because busy is true
    // still dismisses the menu.
    fun run(action: suspend () -> Unit) {
        menuOpen.value = false
        act(scope, busy, viewModel, onGone, error, action)
    }
    // Mark unread passes false to setSeen and goes through the same busy guard as archive and
    // delete.
    DropdownMenuItem(text = { MessageReadScreenMarkUnreadLabel() }, leadingIcon = { MessageReadScreenMarkUnreadIcon() },
        onClick = { run { viewModel.setSeen(folder, uid, false) } })
    // Move and snooze only swap flags: the menu closes and the matching panel flag opens, with no
    // busy check. The action itself starts later, from whatever reads moveOpen or snoozeOpen.
    DropdownMenuItem(text = { MessageReadScreenMoveLabel() }, leadingIcon = MessageReadScreenMoveIcon.content,
        onClick = { menuOpen.value = false; moveOpen.value = true })
    DropdownMenuItem(text = { MessageReadScreenSnoozeLabel() }, leadingIcon = { MessageReadScreenSnoozeIcon() },
        onClick = { menuOpen.value = false; snoozeOpen.value = true })
    DropdownMenuItem(text = MessageReadScreenArchiveLabel.content, leadingIcon = { MessageReadScreenArchiveIcon() },
        onClick = { run { viewModel.archive(folder, uid) } })
    DropdownMenuItem(text = { MessageReadScreenDeleteLabel(folder) }, leadingIcon = MessageReadScreenDeleteIcon.content,
        onClick = { run { viewModel.delete(folder, uid) } })
}

// The lambda bodies MessageReadScreenSingletons wraps, one for each entry.
internal val MessageReadBackIconLambda: Any = @Composable { MessageReadBackIcon() }
/**
 * Values built with = are new lambdas, made once when this file's properties initialize. Those
 * with get() read the object's stored content property on each access.
 */
internal val MessageReadScreenArchiveIconLambda: Any = @Composable { MessageReadScreenArchiveIcon() }
internal val MessageReadScreenDeleteIconLambda: Any get() = MessageReadScreenDeleteIcon.content
internal val MessageReadScreenMoveLoadingLabelLambda: Any get() = MessageReadScreenMoveLoadingLabel.content
internal val MessageReadScreenMoveReloadLabelLambda: Any get() = MessageReadScreenMoveReloadLabel.content
internal val MessageReadScreenRetryButtonLabelLambda: Any get() = MessageReadScreenRetryButtonLabel.content
internal val MessageReadScreenReplyButtonContentLambda: Any get() = MessageReadScreenReplyButtonContent.content
internal val MessageReadScreenReplyAllButtonContentLambda: Any get() = MessageReadScreenReplyAllButtonContent.content
internal val MessageReadScreenForwardButtonContentLambda: Any get() = MessageReadScreenForwardButtonContent.content
/**
 * RowScope arrives as a plain parameter, which matches the Function3 shape the wrapper is cast to,
 * with RowScope first.
 */
internal val MessageReadMoveButtonLabelLambda: Any = @Composable { scope: RowScope -> scope.MessageReadMoveButtonLabel() }
internal val MessageReadTrashButtonLabelLambda: Any = @Composable { scope: RowScope -> scope.MessageReadTrashButtonLabel() }
internal val MessageReadMoreIconLambda: Any = @Composable { MessageReadMoreIcon() }
internal val MessageReadSaveIconLambda: Any = @Composable { MessageReadSaveIcon() }
internal val MessageReadScreenEmptyContentLambda: Any = @Composable { MessageReadScreenEmptyContent() }
internal val MessageReadScreenDeleteButtonLabelLambda: Any = @Composable { scope: RowScope -> MessageReadScreenDeleteButtonLabel(scope) }
internal val MessageReadScreenSnoozeTitleLambda: Any = @Composable { MessageReadScreenSnoozeTitle() }
internal val MessageReadScreenMarkUnreadLabelLambda: Any = @Composable { MessageReadScreenMarkUnreadLabel() }
internal val MessageReadScreenMarkUnreadIconLambda: Any = @Composable { MessageReadScreenMarkUnreadIcon() }
internal val MessageReadScreenSnoozeLabelLambda: Any = @Composable { MessageReadScreenSnoozeLabel() }
internal val MessageReadScreenSnoozeIconLambda: Any = @Composable { MessageReadScreenSnoozeIcon() }
internal val MessageReadScreenMoveLabelLambda: Any = @Composable { MessageReadScreenMoveLabel() }
internal val MessageReadScreenMoveIconLambda: Any get() = MessageReadScreenMoveIcon.content
internal val MessageReadScreenArchiveLabelLambda: Any get() = MessageReadScreenArchiveLabel.content
