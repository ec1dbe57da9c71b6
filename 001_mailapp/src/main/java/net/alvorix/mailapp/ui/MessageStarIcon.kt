/*
 * Draws a 20 dp star icon for a mail summary; its glyph, spoken label and tint each follow the
 * summary's starred flag.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.ui.theme.sentinelMuted

@Composable
fun MessageStarIcon(summary: MailSummary) {
    // The content description names the opposite of the current state, so a starred message is
    // announced with the unstar string.
    Icon(
        imageVector = if (summary.starred) Icons.Filled.Star else Icons.Outlined.StarBorder,
        contentDescription = stringResource(
            if (summary.starred) R.string.unstar else R.string.star
        ),
        modifier = Modifier.size(20.dp),
        tint = if (summary.starred) {
            MaterialTheme.colorScheme.primary
        } else {
            // Unstarred stars take this muted colour, while starred ones follow the theme's
            // primary colour.
            sentinelMuted
        }
    )
}
