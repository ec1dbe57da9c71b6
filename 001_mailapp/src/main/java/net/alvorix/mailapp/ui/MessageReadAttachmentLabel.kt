/*
 * Renders one attachment's label inside a row: a paperclip icon with no content description,
 * padded 6 dp on its end, then the file name with its size in parentheses as formatted by
 * MailText.formatBytes. Because Content is a RowScope extension, it can only be called from within
 * a Row's scope.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.data.mail.MailAttachment
import net.alvorix.mailapp.data.mail.MailText

class MessageReadAttachmentLabel(
    private val att: MailAttachment,
) {
    @Composable
    fun RowScope.Content() {
        Icon(
            Icons.Filled.AttachFile,
            contentDescription = null,
            modifier = Modifier.padding(end = 6.dp),
        )
        Text("${att.fileName} (${MailText.formatBytes(att.sizeBytes)})")
    }
}
