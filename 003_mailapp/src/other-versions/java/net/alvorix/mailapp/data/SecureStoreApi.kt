package net.alvorix.mailapp.data

/**
 * Secure storage for the account credentials, server settings and the app PIN.
 */
interface SecureStoreApi {
    /**
     * Unlike SettingsStoreApi, this store holds secrets.
     */
    var accountAddress: String
    var mailPassword: String
    var serverHost: String
    var imapPort: Int
    var smtpPort: Int

    fun setPin(pin: String)

    fun checkPin(pin: String): Boolean

    val hasPin: Boolean
    fun clearPin()

    fun clearAll()
}
