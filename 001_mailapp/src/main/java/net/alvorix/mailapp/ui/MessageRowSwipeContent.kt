/*
 * Draws one mail summary as a tappable list row in three bands: a header with unread dot,
 * correspondent, shortened date and star button; the subject and an optional snippet; and a chip
 * line for attachments, folder and thread size. Everything it shows is read from the MailSummary
 * and the arguments, and each user action is handed back through the onOpen, onToggleStar and
 * onToggleThread callbacks, so the row holds no state of its own.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.ui.theme.sentinelMuted

// Foreground content of a swipeable message row: sender, date, star,
// subject, snippet and the attachment / folder / thread chips.
@Composable
private fun RowScope.MessageRowSwipeContent(
    onOpen: () -> Unit,
    summary: MailSummary,
    isDrafts: Boolean,
    onToggleStar: () -> Unit,
    folderLabel: String?,
    threadCount: Int,
    onToggleThread: (() -> Unit)?,
    threadExpanded: Boolean,
) {
    // The opaque background paints over whatever sits behind the row, and merging descendants lets
    // accessibility services read the whole row as a single item that opens the message on click.
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .clickable(onClick = onOpen)
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Drafts never get the unread dot, but the bold sender weight below still follows the
            // unread flag in drafts.
            if (summary.unread && !isDrafts) {
                Box(
                    Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary),
                )
                Spacer(Modifier.width(8.dp))
            }
            // Drafts show the recipient, falling back to the sender when the recipient is blank;
            // the weight of 1f lets this name take the leftover width so the date and star stay
            // visible.
            Text(
                if (isDrafts) summary.to.ifBlank { summary.from } else summary.from,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (summary.unread) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // For text shaped like "Wd, dd Mon yyyy hh:mm", this keeps "dd Mon yyyy" by dropping
            // everything up to the first comma-space and after the last space; if either separator
            // is missing, that step returns the text unchanged.
            Text(
                summary.dateText.substringAfter(", ").substringBeforeLast(" "),
                style = MaterialTheme.typography.labelMedium,
                color = sentinelMuted,
            )
            // The explicit 48dp size sets the star's touch area regardless of the icon drawn
            // inside.
            IconButton(onClick = onToggleStar, modifier = Modifier.size(48.dp)) {
                MessageStarIcon(summary)
            }
        }
        Text(
            summary.subject,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (summary.unread) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A blank snippet adds no line at all, so the row does not grow.
        if (summary.snippet.isNotBlank()) {
            Text(
                summary.snippet,
                style = MaterialTheme.typography.bodyMedium,
                color = sentinelMuted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (summary.hasAttachments) {
                Text(
                    stringResource(Res.string.attachment_indicator),
                    style = MaterialTheme.typography.labelMedium,
                    color = sentinelMuted,
                )
                Spacer(Modifier.width(10.dp))
            }
            if (folderLabel != null) {
                Text(
                    folderLabel,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(10.dp))
            }
            // The thread chip appears only for two or more messages and only when a toggle
            // callback is supplied; its own clickable handles taps on the chip instead of the
            // row's open action, and the arrow flips with threadExpanded.
            if (threadCount > 1 && onToggleThread != null) {
                Text(
                    stringResource(Res.string.thread_conversation, threadCount) +
                        if (threadExpanded) " ▴" else " ▾",
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable(onClick = onToggleThread)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
