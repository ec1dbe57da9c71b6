/*
 * Shows MailRules.displayName for the folder as text, not the raw folder string.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import net.alvorix.mailapp.data.mail.MailRules

@Composable
internal fun MessageReadScreenFolderTitle(folder: String) = Text(MailRules.displayName(folder))
