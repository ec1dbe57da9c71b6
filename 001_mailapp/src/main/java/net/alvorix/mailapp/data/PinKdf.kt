package net.alvorix.mailapp.data

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * PIN KDF for the local PIN gate.
 *
 * New PINs always get a [newVerifier] (Argon2id, m=19456 KiB, t=2, p=1) and
 * are checked with [verifyV2]. [legacyVerifier] computes the older salted
 * SHA-256 form.
 */
object PinKdf {

    /** `true` for the Argon2id scheme, `false` for the legacy one. */
    @JvmStatic
    fun isV2(verifier: String): Boolean = verifier.startsWith(PREFIX)

    /** Argon2id verifier for a brand-new PIN (fresh random salt). */
    fun newVerifier(pin: String): String {
        val salt = ByteArray(SALT_LEN).also { SecureRandom().nextBytes(it) }
        val hash = derive(pin, salt, MEMORY_KIB, TIME_COST, PARALLELISM)
        val enc = Base64.getEncoder()
        // Stored form is "v2$argon2id$m=19456,t=2,p=1$<salt>$<hash>". The standard Base64 alphabet
        // has no '$', so parse can split the body into exactly three parts.
        return "${PREFIX}m=$MEMORY_KIB,t=$TIME_COST,p=$PARALLELISM\$${enc.encodeToString(salt)}\$${enc.encodeToString(hash)}"
    }

    /** Verify a v2 verifier. Params are parsed from the stored string, and a
     * verifier whose params fall outside a safe range is rejected, so a
     * corrupted/tampered verifier can neither force an OOM (huge `m`) nor a
     * near-synchronous hang (huge `t`). */
    fun verifyV2(pin: String, verifier: String): Boolean {
        val parsed = parse(verifier) ?: return false
        val (m, t, p, salt, expected) = parsed
        val actual = try {
            derive(pin, salt, m, t, p)
        } catch (_: Exception) {
            return false // bad params (e.g. impossible memory) -> deny, never crash
        }
        // MessageDigest.isEqual does not stop at the first differing byte, so timing does not show
        // how much of the hash matched.
        return MessageDigest.isEqual(actual, expected)
    }

    /** Legacy verifier: SHA-256 over the salt followed by the UTF-8 PIN,
     * Base64-encoded. Do NOT use for new PINs. */
    @JvmStatic
    fun legacyVerifier(pin: String, salt: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The salt goes in before the PIN. Swapping the order changes every digest and breaks
        // existing legacy verifiers.
        digest.update(salt)
        return Base64.getEncoder().encodeToString(digest.digest(pin.toByteArray(Charsets.UTF_8)))
    }

    /**
     * Always returns HASH_LEN bytes, whatever the cost parameters are.
     */
    private fun derive(pin: String, salt: ByteArray, memKib: Int, timeCost: Int, lanes: Int): ByteArray {
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withIterations(timeCost)
            .withMemoryAsKB(memKib)
            .withParallelism(lanes)
            .withSalt(salt)
            .build()
        val generator = Argon2BytesGenerator()
        generator.init(params)
        val out = ByteArray(HASH_LEN)
        generator.generateBytes(pin.toByteArray(Charsets.UTF_8), out)
        return out
    }

    private data class Parsed(val m: Int, val t: Int, val p: Int, val salt: ByteArray, val hash: ByteArray)

    private fun parse(verifier: String): Parsed? {
        if (!isV2(verifier)) return null
        val body = verifier.removePrefix(PREFIX)
        val parts = body.split('$')
        if (parts.size != 3) return null
        /**
         * associate is inline, so this return null exits parse itself. With a repeated key the
         * last value wins, and unknown keys are ignored.
         */
        val params = parts[0].split(',').associate {
            val kv = it.split('=', limit = 2)
            if (kv.size != 2) return null
            kv[0] to kv[1]
        }
        // Reject cost parameters outside a safe range: well above the default,
        // well below anything that could hang or OOM the app.
        val m = params["m"]?.toIntOrNull()?.takeIf { it in MIN_MEMORY_KIB..MAX_MEMORY_KIB } ?: return null
        val t = params["t"]?.toIntOrNull()?.takeIf { it in MIN_TIME_COST..MAX_TIME_COST } ?: return null
        val p = params["p"]?.toIntOrNull()?.takeIf { it in MIN_PARALLELISM..MAX_PARALLELISM } ?: return null
        val dec = Base64.getDecoder()
        val salt = runCatching { dec.decode(parts[1]) }.getOrNull() ?: return null
        val hash = runCatching { dec.decode(parts[2]) }.getOrNull() ?: return null
        /**
         * A longer salt is accepted. The hash must be exactly HASH_LEN, because derive never
         * produces any other length, so it could never match.
         */
        if (salt.size < SALT_LEN || hash.size != HASH_LEN) return null
        return Parsed(m, t, p, salt, hash)
    }

    private const val PREFIX = "v2\$argon2id\$"
    private const val MEMORY_KIB = 19456
    private const val TIME_COST = 2
    private const val PARALLELISM = 1
    /**
     * The defaults (19456, 2, 1) must stay inside these bounds, or newly written verifiers would
     * fail to parse.
     */
    private const val MIN_MEMORY_KIB = 8192
    private const val MAX_MEMORY_KIB = 1_048_576   // 1 GiB
    private const val MIN_TIME_COST = 1
    private const val MAX_TIME_COST = 10
    private const val MIN_PARALLELISM = 1
    private const val MAX_PARALLELISM = 16
    private const val SALT_LEN = 16
    private const val HASH_LEN = 32
}
