/*
 * Supplies a close icon as a reusable composable lambda object, whose accessibility description
 * comes from a string resource filled with the attachment's file name.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import net.alvorix.mailapp.data.mail.ComposeAttachment

/** Remove-attachment (close) glyph with a per-file content description. */
internal class AttachmentCloseIcon(
    private val att: ComposeAttachment,
) : @Composable () -> Unit {
    @Composable
    override fun invoke(): Unit = Icon(
        Icons.Filled.Close,
        stringResource(Res.string.compose_remove_attachment_desc, att.fileName),
    )
}
