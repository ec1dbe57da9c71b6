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
    if (busy.value) return
    busy.value = true
    runAction(scope, busy, viewModel, onGone, error, action)
}

/** The message actions menu: mark unread, move, snooze, archive, delete. Each item closes it. */
@Composable
internal fun ColumnScope.folderMenuContent(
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
    fun run(action: suspend () -> Unit) {
        menuOpen.value = false
        act(scope, busy, viewModel, onGone, error, action)
    }
    DropdownMenuItem(text = { ComposableSingletonsMessageReadScreenKt17() }, leadingIcon = { ComposableSingletonsMessageReadScreenKt18() },
        onClick = { run { viewModel.setSeen(folder, uid, false) } })
    DropdownMenuItem(text = { ComposableSingletonsMessageReadScreenKt21() }, leadingIcon = ComposableSingletonsMessageReadScreenKt22.content,
        onClick = { menuOpen.value = false; moveOpen.value = true })
    DropdownMenuItem(text = { ComposableSingletonsMessageReadScreenKt19() }, leadingIcon = { ComposableSingletonsMessageReadScreenKt20() },
        onClick = { menuOpen.value = false; snoozeOpen.value = true })
    DropdownMenuItem(text = ComposableSingletonsMessageReadScreenKt23.content, leadingIcon = { ComposableSingletonsMessageReadScreenKt2() },
        onClick = { run { viewModel.archive(folder, uid) } })
    DropdownMenuItem(text = { MessageReadScreenDeleteLabel(folder) }, leadingIcon = ComposableSingletonsMessageReadScreenKt3.content,
        onClick = { run { viewModel.delete(folder, uid) } })
}

// The lambda bodies ComposableSingletonsMessageReadScreenLambdas wraps, by suffix.
internal val MessageReadScreenLambda1: Any = @Composable { MessageReadScreenLambda1() }
internal val MessageReadScreenLambda2: Any = @Composable { ComposableSingletonsMessageReadScreenKt2() }
internal val MessageReadScreenLambda3: Any get() = ComposableSingletonsMessageReadScreenKt3.content
internal val MessageReadScreenLambda4: Any get() = ComposableSingletonsMessageReadScreenKt4.content
internal val MessageReadScreenLambda5: Any get() = ComposableSingletonsMessageReadScreenKt5.content
internal val MessageReadScreenLambda6: Any get() = ComposableSingletonsMessageReadScreenKt6.content
internal val MessageReadScreenLambda7: Any get() = ComposableSingletonsMessageReadScreenKt7.content
internal val MessageReadScreenLambda8: Any get() = ComposableSingletonsMessageReadScreenKt8.content
internal val MessageReadScreenLambda9: Any get() = ComposableSingletonsMessageReadScreenKt9.content
internal val MessageReadScreenLambda10: Any = @Composable { scope: RowScope -> scope.MessageReadScreenLambda10() }
internal val MessageReadScreenLambda11: Any = @Composable { scope: RowScope -> scope.MessageReadScreenLambda11() }
internal val MessageReadScreenLambda12: Any = @Composable { MessageReadScreenLambda12() }
internal val MessageReadScreenLambda13: Any = @Composable { MessageReadScreenLambda13() }
internal val MessageReadScreenLambda14: Any = @Composable { ComposableSingletonsMessageReadScreenKt14() }
internal val MessageReadScreenLambda15: Any = @Composable { scope: RowScope -> ComposableSingletonsMessageReadScreenKt15(scope) }
internal val MessageReadScreenLambda16: Any = @Composable { ComposableSingletonsMessageReadScreenKt16() }
internal val MessageReadScreenLambda17: Any = @Composable { ComposableSingletonsMessageReadScreenKt17() }
internal val MessageReadScreenLambda18: Any = @Composable { ComposableSingletonsMessageReadScreenKt18() }
internal val MessageReadScreenLambda19: Any = @Composable { ComposableSingletonsMessageReadScreenKt19() }
internal val MessageReadScreenLambda20: Any = @Composable { ComposableSingletonsMessageReadScreenKt20() }
internal val MessageReadScreenLambda21: Any = @Composable { ComposableSingletonsMessageReadScreenKt21() }
internal val MessageReadScreenLambda22: Any get() = ComposableSingletonsMessageReadScreenKt22.content
internal val MessageReadScreenLambda23: Any get() = ComposableSingletonsMessageReadScreenKt23.content
