package net.alvorix.mailapp.data.mail

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import net.alvorix.mailapp.config.MailConfig

/**
 * TLS sockets for IMAP and SMTP: platform CA validation plus the config's SPKI pins,
 * both checked by [SpkiPinningTrustManager].
 */
object MailTls {
    fun socketFactory(config: MailConfig): SSLSocketFactory =
        SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(SpkiPinningTrustManager(config.spkiPins)), null)
        }.socketFactory
}
