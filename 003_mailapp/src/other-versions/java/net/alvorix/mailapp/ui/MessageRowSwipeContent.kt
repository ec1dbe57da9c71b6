package net.alvorix.mailapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.ui.theme.sentinelMuted

/** Basis-Inhalt einer Zeile in der SwipeToDismiss-Liste. */
@Composable
internal fun MessageRowSwipeContent(
    summary: MailSummary,
    isDrafts: Boolean,
    folderLabel: String?,
    threadCount: Int,
    threadExpanded: Boolean,
    onOpen: () -> Unit,
    onToggleStar: () -> Unit,
    onToggleThread: (() -> Unit)?,
) {
    // The opaque background covers whatever the swipe reveals behind the row. Padding comes after
    // clickable, so the padded edge also opens the message.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .clickable(onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Drafts never get the unread dot, but an unread draft still gets the bold sender and
            // subject below.
            if (summary.unread && !isDrafts) {
                Box(
                    Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary),
                )
                Spacer(Modifier.width(8.dp))
            }
            // The sender takes the remaining width, which keeps the date and star at the right
            // edge.
            Text(
                text = if (isDrafts) {
                    // Drafts list the recipient and fall back to the sender when the recipient is
                    // blank.
                    summary.to.ifBlank { summary.from }
                } else {
                    summary.from
                },
                modifier = Modifier.weight(1f),
                fontWeight = if (summary.unread) {
                    FontWeight.Bold
                } else {
                    FontWeight.Normal
                },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = summary.dateText.substringAfter(", ").substringBeforeLast(" "),
                style = MaterialTheme.typography.labelMedium,
                color = sentinelMuted,
            )
            IconButton(
                onClick = onToggleStar,
                modifier = Modifier.size(48.dp),
            ) {
                MessageRowStarIcon(summary)()
            }
        }
        Text(
            text = summary.subject,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (summary.unread) {
                FontWeight.SemiBold
            } else {
                FontWeight.Normal
            },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A blank snippet drops this line entirely, so rows differ in height.
        if (summary.snippet.isNotBlank()) {
            Text(
                text = summary.snippet,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = sentinelMuted,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (summary.hasAttachments) {
                Text(
                    text = stringResource(Res.string.attachment_count_indicator),
                    style = MaterialTheme.typography.labelMedium,
                    color = sentinelMuted,
                )
                Spacer(Modifier.width(10.dp))
            }
            if (folderLabel != null) {
                Text(
                    text = folderLabel,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(10.dp))
            }
            // The thread chip needs both more than one message and a callback. It has its own
            // clickable, so a tap on it toggles the thread instead of opening the message.
            if (threadCount > 1 && onToggleThread != null) {
                Text(
                    text = stringResource(Res.string.thread_message_count, threadCount) +
                        if (threadExpanded) " ▴" else " ▾",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable(onClick = onToggleThread)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                )
            }
        }
    }
}
