/*
 * Draws a message's star icon, filled when the message is starred and outlined otherwise.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import net.alvorix.mailapp.data.mail.MailMessage

/**
 * The content description reads the same starred flag, using the remove-star string when starred
 * and the add-star string otherwise.
 */
@Composable
internal fun MessageReadScreenStarIcon(msg: MailMessage) = Icon(
    if (msg.starred) Icons.Filled.Star else Icons.Outlined.StarBorder,
    contentDescription = stringResource(
        if (msg.starred) R.string.star_remove else R.string.star_add))
