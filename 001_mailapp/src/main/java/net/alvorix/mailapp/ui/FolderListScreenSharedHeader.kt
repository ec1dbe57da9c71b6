/*
 * Draws the shared folders section heading as one lazy list item: a muted, label-sized localized
 * title set between two spacers.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.ui.theme.sentinelMuted

internal object FolderListScreenSharedHeader {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The 18 dp above and 6 dp below place the label closer to the following items.
        Spacer(Modifier.height(18.dp))
        // The 20 dp horizontal padding matches FolderRow's start padding, so the heading lines up
        // with the folder names.
        Text(
            text = stringResource(R.string.folders_shared_section),
            modifier = Modifier.padding(horizontal = 20.dp),
            color = sentinelMuted,
            style = MaterialTheme.typography.labelMedium
        )
        Spacer(Modifier.height(6.dp))
    }
}
