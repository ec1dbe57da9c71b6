/*
 * Builds the read screen's top app bar: the folder name as title, a back button that calls onBack,
 * and an actions area delegated to MessageReadTopBarContent. The caller owns every MutableState
 * here and they are passed on by reference, so the actions and the screen share one set of
 * message, error, busy, menu, snooze and move state; onGone is forwarded untouched.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.MailMessage

class MessageReadTopBar(
    private val folder: String,
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val viewModel: MailViewModel,
    private val uid: Long,
    private val message: MutableState<MailMessage?>,
    private val error: MutableState<String?>,
    private val menuOpen: MutableState<Boolean>,
    private val onGone: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val snoozeOpen: MutableState<Boolean>,
    private val moveOpen: MutableState<Boolean>,
) {
    /**
     * Material3's TopAppBar is marked experimental, so using it needs this opt-in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Content() {
        // A fresh MessageReadTopBarContent is built each time the actions slot recomposes, so any
        // lasting state has to live in the passed states; the container color is swapped for the
        // theme background.
        TopAppBar(
            title = { MessageReadScreenFolderTitle(folder = folder) },
            navigationIcon = { MessageReadScreenBackButton(onBack = onBack) },
            actions = {
                with(MessageReadTopBarContent(
                    coroutineScope = scope,
                    viewModel = viewModel,
                    folder = folder,
                    uid = uid,
                    message = message,
                    error = error,
                    menuOpen = menuOpen,
                    onGone = onGone,
                    busy = busy,
                    snoozeOpen = snoozeOpen,
                    moveOpen = moveOpen,
                )) { Content() }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background,
            ),
        )
    }
}
