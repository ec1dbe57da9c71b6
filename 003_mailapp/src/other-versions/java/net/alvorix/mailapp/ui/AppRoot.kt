package net.alvorix.mailapp.ui

import androidx.compose.animation.AnimatedContent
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

/**
 * Top-level navigator. Shows the sign-in screen until an account exists, the
 * lock screen while locked, then the mail surfaces (folders → messages →
 * read → compose, and settings). A deep link given via
 * [deepLinkFolder]/[deepLinkUid] opens that folder or message, and route
 * transitions slide in the direction of the navigation depth.
 */
@Composable
fun AppRoot(
    viewModel: MailViewModel,
    deepLinkFolder: String?,
    deepLinkUid: Long?,
    deepLinkNonce: Int,
    onDeepLinkConsumed: () -> Unit,
) {
    // Called before the account and lock checks, so these effects stay active on the sign-in and
    // lock screens too.
    PlatformLifecycleEffects(viewModel)

    when {
        viewModel.account == null -> {
            SignInScreen(viewModel)
            return
        }
        viewModel.locked -> {
            LockScreen(viewModel)
            return
        }
    }

    // Declared after the early returns, so the route exists only while signed in and unlocked;
    // coming back from the lock screen starts again at Folders.
    var route by remember { mutableStateOf<Route>(Route.Folders) }

    // Each new nonce applies the pending deep link: open the message if a uid
    // is given, otherwise the folder, then report it as consumed.
    LaunchedEffect(deepLinkNonce) {
        // A uid without a folder is ignored, and nothing is reported as consumed. The effect also
        // runs on its first composition, so a link that arrived while locked is applied once
        // unlocked.
        val folder = deepLinkFolder ?: return@LaunchedEffect
        route = if (deepLinkUid != null) Route.Read(folder, deepLinkUid) else Route.Messages(folder)
        onDeepLinkConsumed()
    }

    val reduced = rememberReducedMotion()

    AnimatedContent(
        targetState = route,
        transitionSpec = {
            // Forward iff the target is at least as deep in the hierarchy.
            val forward = depth(targetState) >= depth(initialState)
            if (reduced) {
                // Reduced motion drops the slide and keeps only a short fade.
                fadeIn(tween(120)) togetherWith fadeOut(tween(120))
            } else {
                // Direction-aware: forward enters from the trailing edge, backward
                // from the leading edge.
                (fadeIn(tween(220)) + slideInHorizontally(tween(300)) {
                    // Offset is a sixth of the width: at 1080 px, forward enters at +180 and
                    // backward at -180.
                    if (forward) it / 6 else -it / 6
                }) togetherWith
                    (fadeOut(tween(160)) + slideOutHorizontally(tween(300)) {
                        // The exit moves opposite to the entry, so both screens shift the same
                        // way.
                        if (forward) -it / 6 else it / 6
                    })
            }
        },
        label = "route",
    ) { r ->
        when (r) {
            Route.Folders -> FolderListScreen(
                viewModel = viewModel,
                onOpenFolder = { folder -> route = Route.Messages(folder) },
                onCompose = { route = Route.Compose(ComposeInit.New("INBOX")) },
                onSettings = { route = Route.Settings },
            )
            is Route.Messages -> MessageListScreen(
                viewModel = viewModel,
                folderName = r.folder,
                onBack = { route = Route.Folders },
                onOpenMessage = { folder, uid -> route = Route.Read(folder, uid) },
                onNewMessage = { route = Route.Compose(ComposeInit.New(r.folder)) },
                onResumeDraft = { model ->
                    route = Route.Compose(ComposeInit.FromDraft(model))
                },
            )
            is Route.Read -> MessageReadScreen(
                viewModel = viewModel,
                folder = r.folder,
                uid = r.uid,
                onBack = { route = Route.Messages(r.folder) },
                onReply = { original, allRecipients ->
                    route = Route.Compose(
                        ComposeInit.Reply(r.folder, original, allRecipients),
                    )
                },
                onForward = { original ->
                    route = Route.Compose(ComposeInit.Forward(r.folder, original))
                },
                onMoved = { route = Route.Messages(r.folder) },
            )
            is Route.Compose -> ComposeScreen(
                viewModel = viewModel,
                init = r.init,
                onClose = { route = Route.Folders },
            )
            Route.Settings -> SettingsScreen(
                viewModel = viewModel,
                onBack = { route = Route.Folders },
            )
        }
    }
}

/** Route depth in the back hierarchy; higher = deeper. Drives slide direction. */
private fun depth(route: Route): Int = when (route) {
    Route.Folders -> 0
    is Route.Messages -> 1
    // Settings shares depth 1 with Messages, so moving between them counts as forward under the >=
    // test.
    Route.Settings -> 1
    is Route.Read -> 2
    is Route.Compose -> 3
}
