package net.alvorix.mailapp.config

data class MailConfig(
    val host: String,
    val imapPort: Int,
    val smtpPort: Int,
    val tlsRequired: Boolean,
    val spkiPins: Set<String>, // SPKI SHA-256 pins (base64) for certificate pinning
) {
    /**
     * Production uses port 993 for IMAP and 587 for SMTP, requires TLS, and always uses the shared
     * pin set.
     */
    companion object {
        /** Production defaults for [host]; pins from CertificatePins. */
        fun production(host: String) = MailConfig(
            host = host,
            imapPort = 993,
            smtpPort = 587,
            tlsRequired = true,
            spkiPins = CertificatePins.MAIL_PINS,
        )
    }
}
