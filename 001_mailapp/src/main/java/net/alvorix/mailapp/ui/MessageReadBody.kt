/*
 * Shows a message's bodyText exactly as stored, in one Text element padded 18 dp on every side and
 * styled with the theme's bodyLarge typography.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.mailapp.data.mail.MailMessage

class MessageReadBody(
    private val msg: MailMessage,
) {
    @Composable
    fun Content() {
        Text(
            text = msg.bodyText,
            modifier = Modifier.padding(18.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
