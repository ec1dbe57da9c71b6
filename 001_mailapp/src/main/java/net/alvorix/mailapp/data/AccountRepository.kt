package net.alvorix.mailapp.data

import net.alvorix.mailapp.config.MailConfig
import net.alvorix.mailapp.data.mail.MailService

/**
 * Persists the single mailbox account (address, password, server host and optional
 * IMAP/SMTP ports) in the multiplatform [SecureStoreApi].
 */
class AccountRepository(private val secureStore: SecureStoreApi) {

    /**
     * Returns the active account, or null when not logged in (no mailbox stored).
     * The stored host is used verbatim; only a blank/absent host falls back to the
     * production mail host.
     */
    fun activeAccount(): MailAccount? {
        // A blank stored address or password counts as logged out, the same as an absent one.
        val address = secureStore.accountAddress
            ?.takeIf { it.isNotBlank() } ?: return null
        val password = secureStore.mailPassword
            ?.takeIf { it.isNotBlank() } ?: return null
        // saveAccount stores a blank host as null, so both cases use this fixed host.
        val host = secureStore.serverHost?.takeIf { it.isNotBlank() }
            ?: MailConfig.production(DEFAULT_HOST).host
        val defaults = MailConfig.production(host)
        // Zero or a negative stored port means "use the default". saveAccount writes 0 for a null
        // port.
        val imapPort = secureStore.imapPort.takeIf { it > 0 } ?: defaults.imapPort
        val smtpPort = secureStore.smtpPort.takeIf { it > 0 } ?: defaults.smtpPort
        // copy keeps tlsRequired and the pins from production, so saved settings can change only
        // the host and the ports.
        val config = defaults.copy(imapPort = imapPort, smtpPort = smtpPort)
        return MailAccount(address = address, password = password, config = config)
    }

    /**
     * Persists the account: address, mailbox password, the mail host (null when
     * blank) and the optional IMAP/SMTP ports (a null port is persisted as 0, so the
     * production port defaults apply).
     */
    fun saveAccount(
        address: String,
        password: String,
        host: String?,
        imapPort: Int?,
        smtpPort: Int?,
    ) {
        secureStore.accountAddress = address
        secureStore.mailPassword = password
        // Store null rather than a blank host so activeAccount falls back to the production host.
        secureStore.serverHost = host?.takeIf { it.isNotBlank() }
        // 0 is the "unset" marker that activeAccount's > 0 check maps back to the default port.
        secureStore.imapPort = imapPort ?: 0
        secureStore.smtpPort = smtpPort ?: 0
    }

    /**
     * Checks the credentials against the server (a blank host means [DEFAULT_HOST], a null or 0
     * port the production port), then saves the account as given and returns it.
     */
    suspend fun signIn(host: String?, imapPort: Int?, smtpPort: Int?, address: String, password: String): MailAccount {
        val defaults = MailConfig.production(host?.takeIf { it.isNotBlank() } ?: DEFAULT_HOST)
        MailService(defaults.copy(imapPort = imapPort?.takeIf { it > 0 } ?: defaults.imapPort,
            smtpPort = smtpPort?.takeIf { it > 0 } ?: defaults.smtpPort)).verifyCredentials(address, password)
        saveAccount(address, password, host, imapPort, smtpPort)
        return activeAccount() ?: throw IllegalStateException("The account could not be saved.")
    }

    /** Logs out: clears all stored account data. */
    fun signOut() {
        secureStore.clearAll()
    }

    companion object {
        /** The mail host used when none is given. */
        const val DEFAULT_HOST = "mail.provider.example"

        fun serviceFor(account: MailAccount): MailService = MailService(account.config)
    }
}
