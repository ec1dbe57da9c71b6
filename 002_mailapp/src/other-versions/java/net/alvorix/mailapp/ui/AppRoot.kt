/*
 * Shows the mail app's screens and switches between them through a local Route value, with an
 * animated transition. Sign-in and lock screens take over before any route exists. A deep link,
 * re-applied whenever its nonce changes, can jump straight to a folder or a message. Each screen
 * gets callbacks that only reassign the route. Closing compose always lands on the folder list.
 */
package net.alvorix.mailapp.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

// Navigation depth, used to pick the slide direction between routes.
private fun Route.depth(): Int = when (this) {
    // Messages and Settings share depth 1, so moving between them counts as forward. Compose is
    // deepest, so closing it to Folders (0) slides backward.
    Route.Folders -> 0
    is Route.Messages, Route.Settings -> 1
    is Route.Read -> 2
    is Route.Compose -> 3
}

@Composable
fun AppRoot(
    viewModel: MailViewModel,
    deepLinkFolder: String?,
    deepLinkUid: Long?,
    deepLinkNonce: Int,
    onDeepLinkConsumed: () -> Unit,
) {
    // Called before the early returns so its effects also run while the sign-in or lock screen is
    // showing.
    PlatformLifecycleEffects(viewModel)

    // Because the route state is remembered below these returns, it leaves composition while
    // either gate shows and starts again at Folders afterwards.
    if (viewModel.account == null) {
        SignInScreen(viewModel)
        return
    }
    if (viewModel.locked) {
        LockScreen(viewModel)
        return
    }

    var route by remember { mutableStateOf<Route>(Route.Folders) }
    // Keyed on the nonce, so the same folder and uid can be applied again. A uid without a folder
    // is ignored, and the consumed callback fires only when a link was applied.
    LaunchedEffect(deepLinkNonce) {
        if (deepLinkFolder != null) {
            route = if (deepLinkUid != null) Route.Read(deepLinkFolder, deepLinkUid)
            else Route.Messages(deepLinkFolder)
            onDeepLinkConsumed()
        }
    }

    val reduced = rememberReducedMotion()
    // With widths w, going forward brings the new screen in from w/6 to the right and moves the
    // old one out by w/6 to the left. Going back mirrors both.
    AnimatedContent(
        targetState = route,
        transitionSpec = {
            val forward = targetState.depth() >= initialState.depth()
            if (reduced) {
                // Reduced motion drops the slide and keeps a short crossfade only.
                fadeIn(tween(120)) togetherWith fadeOut(tween(120))
            } else {
                (fadeIn(tween(220)) +
                    slideInHorizontally(tween(300)) { w -> if (forward) w / 6 else -w / 6 }) togetherWith
                    (fadeOut(tween(160)) +
                        slideOutHorizontally(tween(300)) { w -> if (forward) -w / 6 else w / 6 })
            }
        },
        label = "route",
    ) { r ->
        when (r) {
            // Composing from the folder list always starts with "INBOX" as the folder.
            Route.Folders -> FolderListScreen(
                viewModel = viewModel,
                onOpenFolder = { route = Route.Messages(it) },
                onCompose = { route = Route.Compose(ComposeInit.New("INBOX")) },
                onOpenSettings = { route = Route.Settings },
            )

            is Route.Messages -> MessageListScreen(
                viewModel = viewModel,
                folder = r.folder,
                onBack = { route = Route.Folders },
                onOpenMessage = { folder, uid -> route = Route.Read(folder, uid) },
                onCompose = { route = Route.Compose(ComposeInit.New(r.folder)) },
                onOpenDraft = { draft -> route = Route.Compose(ComposeInit.FromDraft(draft)) },
            )

            is Route.Read -> MessageReadScreen(
                viewModel = viewModel,
                folder = r.folder,
                uid = r.uid,
                onBack = { route = Route.Messages(r.folder) },
                onReply = { msg, all ->
                    route = Route.Compose(ComposeInit.Reply(r.folder, msg, all))
                },
                onForward = { msg -> route = Route.Compose(ComposeInit.Forward(r.folder, msg)) },
                onOpenTarget = { route = Route.Messages(r.folder) },
            )

            is Route.Compose -> ComposeScreen(
                viewModel = viewModel,
                init = r.init,
                onClose = { route = Route.Folders },
            )

            // Back from Settings always returns to the folder list.
            Route.Settings -> SettingsScreen(
                viewModel = viewModel,
                onBack = { route = Route.Folders },
            )
        }
    }
}
