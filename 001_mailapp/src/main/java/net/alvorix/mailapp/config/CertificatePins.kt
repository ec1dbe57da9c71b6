package net.alvorix.mailapp.config

import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Base64

/** Mail-server certificate pins. */
object CertificatePins {
    /** SHA-256 SubjectPublicKeyInfo pins (base64) for the mail server. */
    val MAIL_PINS: Set<String> = setOf(
        "sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w=",
        "diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=",
    ) + System.getProperty("net.alvorix.mailapp.extraSpkiPins").orEmpty() // extra pins, comma-separated (test server)
        .split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** True if any certificate in [chain] has an SPKI hash present in [pins]. */
    fun chainMatches(chain: Array<java.security.cert.Certificate>, pins: Set<String>): Boolean {
        // An empty pin set rejects every chain instead of accepting it.
        if (pins.isEmpty()) return false
        // One match anywhere in the chain is enough, so a pinned intermediate or root also passes.
        return chain.any { cert ->
            val hash = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest((cert as X509Certificate).publicKey.encoded),
            )
            // Exact match against the standard base64 text of the SHA-256 digest.
            hash in pins
        }
    }
}
