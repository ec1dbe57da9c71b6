package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.CoroutineScope
import net.alvorix.mailapp.data.mail.MailMessage
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.data.mail.SnoozeLogic
import net.alvorix.mailapp.ui.theme.sentinelMuted

/**
 * Snooze panel for an open message. The MutableState fields belong to the caller and are written
 * here to close the panel, report errors and clear busy.
 */
internal class MessageReadSnoozeOptions(
    private val uid: Long,
    private val msg: MailMessage,
    private val folder: String,
    private val scope: CoroutineScope,
    private val viewModel: MailViewModel,
    private val onGone: () -> Unit,
    private val snoozeOpen: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                stringResource(R.string.snooze_explainer),
                style = MaterialTheme.typography.bodyMedium,
                color = sentinelMuted,
            )
            Spacer(Modifier.height(10.dp))

            // Each snooze choice paired with the string id of its label.
            listOf(
                SnoozeLogic.Choice.LATER_TODAY to R.string.snooze_later_today,
                SnoozeLogic.Choice.TOMORROW to R.string.snooze_tomorrow,
                SnoozeLogic.Choice.NEXT_WEEK to R.string.snooze_next_week,
            ).forEach { (choice, label) ->
                Option(choice, label) {
                    snoozeTo(choice)
                }
            }
        }
    }

    @Composable
    private fun Option(choice: SnoozeLogic.Choice, label: Int, onSnooze: () -> Unit) {
        // Computed once per choice, so the time shown stays fixed while the panel is open instead
        // of following the clock.
        val returnTime = remember(choice) {
            SnoozeLogic.returnTimeMs(choice, System.currentTimeMillis())
        }
        // Medium date and short time in the device's zone.
        val whenText = remember(returnTime) {
            DateTimeFormatter.ofLocalizedDateTime(
                FormatStyle.MEDIUM, FormatStyle.SHORT,
            ).withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(returnTime))
        }
        TextButton(onClick = onSnooze) {
            Text("${stringResource(label)} — $whenText")
        }
    }

    private fun snoozeTo(choice: SnoozeLogic.Choice) {
        // Closed before the action starts, so it stays closed even if the snooze fails.
        snoozeOpen.value = false
        // Rebuilt from the open message. The preview is left empty and hasAttachments comes from
        // the attachment list.
        val summary = MailSummary(
            uid = uid,
            subject = msg.subject,
            from = msg.from,
            to = msg.to,
            dateText = msg.dateText,
            unread = msg.unread,
            snippet = "",
            starred = msg.starred,
            hasAttachments = msg.attachments.isNotEmpty(),
            folderName = folder,
            messageId = msg.messageId,
            references = msg.references,
        )
        runAction(scope, busy, viewModel, onGone, error) {
            viewModel.snooze(folder, summary, choice)
        }
    }
}
