package net.alvorix.mailapp.data

/**
 * Contract of the secrets store: mail password + PIN + connection parameters.
 */
interface SecureStoreApi {
    fun setPin(pin: String)
    fun checkPin(pin: String): Boolean
    /** Milliseconds the active PIN lockout has left (0 = attempt allowed). */
    fun pinRetryAfterMs(): Long
    val hasPin: Boolean
    fun clearPin()
    /**
     * Unlike clearPin, this covers everything the store holds: password, PIN and connection
     * parameters.
     */
    fun clearAll()
    var accountAddress: String?
    var mailPassword: String?
    var serverHost: String?
    var imapPort: Int
    var smtpPort: Int
}
