/*
 * Draws the compose screen's back arrow, which either closes the screen via onDone or sets the
 * discard-confirmation flag, depending on isPristine.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import net.alvorix.mailapp.data.mail.ComposeModel

@Composable
internal fun ComposeScreenBackButton(
    signature: String, onDone: () -> Unit,
    model: MutableState<ComposeModel>,
    confirmDiscard: MutableState<Boolean>
) {
    // The click handler is remembered per signature and onDone; model and confirmDiscard are state
    // holders, so reading them at click time still sees their current values.
    val onClick = remember(signature, onDone) {
        // Untouched form → leave directly; edited → ask first.
        {
            if (isPristine(signature, model)) onDone()
            else { confirmDiscard.value = true }
        }
    }
    IconButton(
        onClick = onClick,
        content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
    )
}
