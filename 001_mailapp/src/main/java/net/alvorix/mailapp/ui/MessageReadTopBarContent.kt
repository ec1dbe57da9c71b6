/*
 * Builds the action row of the message-reading top bar: a star toggle, an overflow button that
 * opens the message menu, and a second dropdown for moving the message to another folder. All UI
 * state lives in the MutableState holders the caller passes in, and this class reads or flips
 * them. Work runs in the given coroutine scope, handed to toggleStarred or to act together with
 * the busy and error states and onGone.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.alvorix.mailapp.data.mail.MailMessage
import net.alvorix.mailapp.data.mail.MailRules

internal class MessageReadTopBarContent(
  private val coroutineScope: CoroutineScope,
  private val viewModel: MailViewModel,
  private val folder: String,
  private val uid: Long,
  private val message: MutableState<MailMessage?>,
  private val error: MutableState<String?>,
  private val menuOpen: MutableState<Boolean>,
  private val onGone: () -> Unit,
  private val busy: MutableState<Boolean>,
  private val snoozeOpen: MutableState<Boolean>,
  private val moveOpen: MutableState<Boolean>,
) {

  @Composable
  fun RowScope.Content() {
    // The star button only appears once a message is loaded, and its click uses the message
    // captured at this composition.
    val msg = message.value
    if (msg != null) {
      IconButton(onClick = { coroutineScope.launch { toggleStarred(viewModel, folder, uid, msg, message, error) } }) {
        MessageReadScreenStarIcon(msg)
      }
    }
    // The Box gives both dropdowns the overflow button as their shared anchor, so the move menu
    // opens at the same spot; moveOpen is also passed to messageMenuContent.
    Box {
      IconButton(onClick = { menuOpen.value = true }) {
        MessageReadScreenMoreIcon()
      }
      DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
        messageMenuContent(
          viewModel, folder, uid, onGone, coroutineScope, busy, error, menuOpen, snoozeOpen, moveOpen
        )
      }
      DropdownMenu(expanded = moveOpen.value, onDismissRequest = { moveOpen.value = false }) {
        // Drops only the current folder, matched by name without regard to case, so "inbox" hides
        // "INBOX".
        val others = viewModel.folders.filter { !it.name.equals(folder, ignoreCase = true) }
        // The list is empty when no folders are known or the only known one is the current folder;
        // both cases show a disabled item and an item that closes the menu and calls loadFolders.
        if (others.isEmpty()) {
          DropdownMenuItem(
            text = { MessageReadScreenMoveLoadingLabel.content() },
            onClick = { },
            enabled = false,
          )
          DropdownMenuItem(
            text = { MessageReadScreenMoveReloadLabel.content() },
            onClick = {
              moveOpen.value = false
              viewModel.loadFolders()
            },
          )
        }
        others.forEach { target ->
          DropdownMenuItem(
            text = { Text(MailRules.displayName(target.name, target.attributes)) },
            onClick = {
              moveOpen.value = false
              act(coroutineScope, busy, viewModel, onGone, error) {
                viewModel.moveTo(folder, uid, target.name)
              }
            },
          )
        }
      }
    }
  }
}
