/*
 * Shows the delete action's label, using the delete-forever text when MailRules reports that
 * deleting in this folder is permanent.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import net.alvorix.mailapp.data.mail.MailRules

@Composable
internal fun MessageReadScreenDeleteLabel(folder: String) = Text(
    stringResource(
        if (MailRules.deleteIsPermanent(folder)) R.string.delete_forever
        else R.string.delete))
