package net.alvorix.mailapp.data.mail

import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import net.alvorix.mailapp.config.CertificatePins

/**
 * An [X509TrustManager] that enforces SPKI pinning on top of the platform's
 * standard validation.
 *
 * Order matters: we FIRST delegate to the platform trust manager to validate
 * the chain against the system CA bundle. Only once the chain is valid do we
 * additionally require the chain to match the configured pins. This way a pin
 * is an *additional* binding, not a bypass of ordinary CA validation.
 */
class SpkiPinningTrustManager(
    private val pins: Set<String>,
    private val delegate: X509TrustManager = platformTrustManager(),
) : X509TrustManager {

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        // Client certificates are left to the platform manager.
        delegate.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        // 1) Standard system validation first — a pin must never weaken this.
        delegate.checkServerTrusted(chain, authType)

        // 2) Require the presented chain to match the pinned anchors.
        @Suppress("UNCHECKED_CAST")
        if (!CertificatePins.chainMatches(chain as Array<Certificate>, pins)) {
            // Throwing from checkServerTrusted fails the handshake, even though the chain passed
            // ordinary validation.
            throw CertificateException(
                "Certificate pinning failure: no certificate in the presented chain " +
                    "matches the pinned mail-server anchors.",
            )
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers

    companion object {
        /** The platform's default X.509 trust manager, used as the delegate. */
        @JvmStatic
        fun platformTrustManager(): X509TrustManager {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the platform's default CA store.
            factory.init(null as KeyStore?)
            // first() throws NoSuchElementException if the factory returns no X509TrustManager.
            return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
        }
    }
}
