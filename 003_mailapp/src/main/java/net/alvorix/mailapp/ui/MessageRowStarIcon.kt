/*
 * Renders a 20dp star icon for a message summary. The icon's shape, tint and accessibility label
 * all switch together on the starred flag.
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

// Star icon of a message row.
internal class MessageRowStarIcon(
    private val summary: MailSummary
) {
    /**
     * The label comes from action_star_remove when the message is starred and from action_star_add
     * otherwise.
     */
    @Composable
    operator fun invoke() {
        // Filled star when starred, outlined star otherwise
        Icon(
            imageVector = if (summary.starred) Icons.Filled.Star else Icons.Outlined.StarBorder,
            contentDescription = stringResource(
                if (summary.starred) R.string.action_star_remove else R.string.action_star_add
            ),
            modifier = Modifier.size(20.dp),
            tint = if (summary.starred) {
                // The starred tint follows the active MaterialTheme color scheme.
                MaterialTheme.colorScheme.primary
            } else {
                // The unstarred tint is the fixed sentinelMuted color, so it does not change with
                // the color scheme.
                sentinelMuted
            }
        )
    }
}
