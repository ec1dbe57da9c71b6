/*
 * Chooses the app's top-level screen and, once an account exists and the app is unlocked, keeps
 * the current route in local Compose state that every screen's callbacks overwrite to navigate.
 * External compose requests are parked in remembered state declared before the sign-in and lock
 * checks, so they wait behind those screens. A second effect, keyed on the parked value, turns a
 * parked request into a Compose route. Deep links are applied after the same checks, and both
 * kinds of request call their consumed callback once taken. depth ranks routes so the transition
 * slides forward or back.
 */
package net.alvorix.mailapp.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import net.alvorix.mailapp.data.mail.ComposeModel

/** Push-forward navigation depth — used to pick a direction for the transition. */
private fun depth(route: Route): Int = when (route) {
    Route.Folders -> 0
    is Route.Messages -> 1
    // Settings shares depth 1 with Messages, so moving between them counts as forward because the
    // comparison uses >=.
    Route.Settings -> 1
    is Route.Read -> 2
    is Route.Compose -> 3
}

/**
 * Root composable: shows SignInScreen when there is no account, the lock screen
 * when the app is locked, and walks the screen hierarchy otherwise.
 * Route changes animate slide + fade (fade only for reduced motion).
 */
@Composable
fun AppRoot(
    viewModel: MailViewModel,
    deepLinkFolder: String?,
    deepLinkUid: Long?,
    deepLinkNonce: Int,
    onDeepLinkConsumed: () -> Unit,
    externalCompose: ComposeModel? = null,
    externalComposeNonce: Int = 0,
    onExternalComposeConsumed: () -> Unit = {},
) {
    PlatformLifecycleEffects(viewModel)
    // Keyed on Unit, this runs once when AppRoot enters composition, and it sits before the
    // account check, so it also runs while the sign-in screen shows.
    LaunchedEffect(Unit) { viewModel.checkForUpdates(manual = false) }

    // Park an external compose request and open the composer once signed in + unlocked.
    var pendingExternalCompose by remember { mutableStateOf<ComposeModel?>(null) }
    // Keying on the nonce lets the caller resend an equal model by bumping the number; a null
    // model is ignored and not reported as consumed.
    LaunchedEffect(externalComposeNonce) {
        if (externalCompose != null) {
            pendingExternalCompose = externalCompose
            onExternalComposeConsumed()
        }
    }

    if (viewModel.account == null) {
        SignInScreen(viewModel)
        return
    }
    if (viewModel.locked) {
        LockScreen(viewModel)
        return
    }
    // This state sits after the early returns, so it is dropped while sign-in or the lock screen
    // shows, and navigation restarts at Folders.
    var route by remember { mutableStateOf<Route>(Route.Folders) }

    // Deliver a parked external compose once signed in and unlocked.
    LaunchedEffect(pendingExternalCompose) {
        val pending = pendingExternalCompose
        if (pending != null) {
            route = Route.Compose(ComposeInit.FromDraft(pending))
            // Clearing the parked value reruns this effect with null, which does nothing, so one
            // request opens the composer once.
            pendingExternalCompose = null
        }
    }
    // Deep link — move to the requested folder/message once signed in and unlocked.
    LaunchedEffect(deepLinkNonce) {
        val folder = deepLinkFolder
        if (folder != null) {
            // A uid opens that message directly; without one, only the folder's list opens.
            route = if (deepLinkUid != null) Route.Read(folder, deepLinkUid) else Route.Messages(folder)
            onDeepLinkConsumed()
        }
    }

    val reduced = rememberReducedMotion()
    AnimatedContent(
        targetState = route,
        label = "route",
        transitionSpec = {
            if (reduced) {
                fadeIn(tween(120)) togetherWith fadeOut(tween(120))
            } else {
                // Example: Read (2) back to Messages (1) is backward, so the new screen enters
                // from -w/6 and the old one leaves toward +w/6.
                val forward = depth(targetState) >= depth(initialState)
                (fadeIn(tween(220)) + slideInHorizontally(tween(300)) { w -> if (forward) w / 6 else -w / 6 }) togetherWith
                    (fadeOut(tween(160)) + slideOutHorizontally(tween(300)) { w -> if (forward) -w / 6 else w / 6 })
            }
        },
    ) { r ->
        when (r) {
            // A new message started from the folder list is given "INBOX" as its folder.
            Route.Folders -> FolderListScreen(
                viewModel = viewModel,
                onOpenFolder = { name -> route = Route.Messages(name) },
                onCompose = { route = Route.Compose(ComposeInit.New("INBOX")) },
                onOpenSettings = { route = Route.Settings },
            )
            is Route.Messages -> MessageListScreen(
                viewModel = viewModel,
                folder = r.folder,
                onBack = { route = Route.Folders },
                onOpenMessage = { name, uid -> route = Route.Read(name, uid) },
                onCompose = { route = Route.Compose(ComposeInit.New(r.folder)) },
                onOpenDraft = { model -> route = Route.Compose(ComposeInit.FromDraft(model)) },
            )
            is Route.Read -> MessageReadScreen(
                viewModel = viewModel,
                folder = r.folder,
                uid = r.uid,
                onBack = { route = Route.Messages(r.folder) },
                onReply = { detail, replyAll -> route = Route.Compose(ComposeInit.Reply(r.folder, detail, replyAll)) },
                onForward = { detail -> route = Route.Compose(ComposeInit.Forward(r.folder, detail)) },
                onGone = { route = Route.Messages(r.folder) },
            )
            is Route.Compose -> ComposeScreen(
                viewModel = viewModel,
                init = r.init,
                onDone = { route = Route.Folders },
            )
            // Back from Settings always returns to Folders, whatever screen opened it.
            Route.Settings -> SettingsScreen(
                viewModel = viewModel,
                onBack = { route = Route.Folders },
            )
        }
    }
}
