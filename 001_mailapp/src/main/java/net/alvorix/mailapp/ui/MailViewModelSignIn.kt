/*
 * Checks the credentials, then saves the account, rebinds the cache and loads folders and quota,
 * reporting null or a friendly error through onResult.
 */
package net.alvorix.mailapp.ui

import net.alvorix.mailapp.config.MailConfig
import net.alvorix.mailapp.data.AccountRepository
import net.alvorix.mailapp.data.mail.MailService

internal suspend fun MailViewModel.signInAndLoad(
    host: String?,
    imapPort: Int?,
    smtpPort: Int?,
    address: String,
    password: String,
    onResult: (String?) -> Unit
) {
    try {
        val resolvedHost = if (host.isNullOrBlank()) {
            AccountRepository.DEFAULT_HOST
        } else {
            host
        }
        // Null ports fall back to 993 for IMAP and 587 for SMTP.
        val config = MailConfig.production(resolvedHost).copy(
            imapPort = imapPort ?: 993,
            smtpPort = smtpPort ?: 587) 
        val svc = MailService(config)
        // Runs before saving, so a rejected login throws and stores nothing.
        svc.verifyCredentials(address, password)
        // Stores the host as passed, which may be null or blank.
        accounts.saveAccount(address, password, host, imapPort, smtpPort)
        account = accounts.activeAccount()
        refreshService()
        account?.let { cache.bindAccount(it.address) }
        loadFolders()
        loadQuota()
        onResult(null)
    } catch (e: Exception) {
        onResult(MailViewModel.friendlyError(e))
    }
}
