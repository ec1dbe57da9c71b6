/*
 * Keeps account settings, a PIN verifier and the PIN throttle state as string entries in a
 * key-value backend. checkPin loads the throttle state and refuses while locked. It then checks
 * the stored verifier, upgrading the older salted format on success, and saves the next throttle
 * state under three keys. setPin writes a new verifier and resets the throttle, while clearPin and
 * clearAll only remove keys.
 */
package net.alvorix.mailapp.data

import java.security.MessageDigest
import java.util.Base64

/**
 * Desktop-Speicher für Kontodaten und PIN auf Basis von [KVBackend];
 * PIN-Prüfung über [PinKdf] und [PinThrottle].
 */
class DesktopSecureStore private constructor(private val backend: KVBackend) : SecureStoreApi {

    constructor() : this(DesktopKv.backend)

    /** Adresse des Mailkontos. */
    override var accountAddress: String?
        get() = backend.get(KEY_ADDRESS)
        set(value) = putOrRemove(KEY_ADDRESS, value)

    /** Passwort des Mailkontos. */
    override var mailPassword: String?
        get() = backend.get(KEY_PASSWORD)
        set(value) = putOrRemove(KEY_PASSWORD, value)

    /** Serverhost des Mailkontos. */
    override var serverHost: String?
        get() = backend.get(KEY_SERVER_HOST)
        set(value) = putOrRemove(KEY_SERVER_HOST, value)

    /** IMAP-Port. 0 = nicht gesetzt. */
    override var imapPort: Int
        get() = backend.get(KEY_IMAP_PORT)?.toIntOrNull() ?: 0
        set(value) = backend.put(KEY_IMAP_PORT, value.toString())

    /** SMTP-Port. 0 = nicht gesetzt. */
    override var smtpPort: Int
        get() = backend.get(KEY_SMTP_PORT)?.toIntOrNull() ?: 0
        set(value) = backend.put(KEY_SMTP_PORT, value.toString())

    /**
     * Saving the default state clears fail counts and lockouts left over from earlier PINs.
     */
    override fun setPin(pin: String) {
        backend.put(KEY_PIN_V2, PinKdf.newVerifier(pin))
        backend.remove(KEY_PIN_SALT) // falls aus alter Version übrig
        saveThrottle(PinThrottle.State())
    }

    /** Verifiziert eine PIN und persistiert den Drossel-Zustand. */
    override fun checkPin(pin: String): Boolean {
        val now = System.currentTimeMillis()
        val state = loadThrottle()
        // A locked attempt is refused before any verification and without saving, so it does not
        // raise the fail count.
        if (PinThrottle.isLocked(state, now)) return false

        val verifier = backend.get(KEY_PIN_V2) ?: return false
        val result = when {
            PinKdf.isV2(verifier) -> PinKdf.verifyV2(pin, verifier)
            else -> checkLegacyPin(pin, verifier) // einmalige v1→v2-Migration
        }
        val next = if (result) {
            PinThrottle.onSuccess(state)
        } else {
            // Example: at lockout level 1 with 4 earlier failures, a fifth wrong PIN gives fails =
            // 5, so the count resets to 0, the level rises to 2 and the lock runs until now plus
            // lockoutDurationMs(1). The duration uses the level before the increment.
            val fails = state.failCount + 1
            when {
                PinThrottle.isLocked(state, now) -> state
                // ab 5 Fehlversuchen nächste Sperrstufe
                fails >= 5 -> PinThrottle.State(
                    0,
                    state.lockoutLevel + 1,
                    now + PinThrottle.lockoutDurationMs(state.lockoutLevel),
                )
                else -> state.copy(failCount = fails)
            }
        }
        // Saved after every verified attempt, success or failure, so restarting the app does not
        // reset the count.
        saveThrottle(next)
        return result
    }

    /** Legacy-v1 prüfen; bei Erfolg transparent auf v2 heben. */
    private fun checkLegacyPin(pin: String, expected: String): Boolean {
        // A missing salt or malformed Base64 reports failure, and checkPin counts that as a failed
        // attempt.
        val saltB64 = backend.get(KEY_PIN_SALT) ?: return false
        val salt = runCatching { Base64.getDecoder().decode(saltB64) }.getOrNull() ?: return false
        val candidate = PinKdf.legacyVerifier(pin, salt)
        // MessageDigest.isEqual takes the same time wherever the bytes first differ.
        val ok = MessageDigest.isEqual(candidate.toByteArray(), expected.toByteArray())
        if (ok) {
            // After this upgrade the next checkPin takes the isV2 path.
            backend.put(KEY_PIN_V2, PinKdf.newVerifier(pin))
            backend.remove(KEY_PIN_SALT)
        }
        return ok
    }

    /** Ms bis zur nächsten erlaubten PIN-Eingabe; 0 wenn gerade erlaubt. */
    override fun pinRetryAfterMs(): Long = PinThrottle.retryAfterMs(loadThrottle(), System.currentTimeMillis())

    override val hasPin: Boolean get() = backend.get(KEY_PIN_V2) != null

    override fun clearPin() {
        // The throttle keys are removed as well, so a PIN set later starts with no recorded
        // failures.
        listOf(KEY_PIN_SALT, KEY_PIN_V2, KEY_PIN_FAILS, KEY_PIN_LEVEL, KEY_PIN_UNTIL).forEach(backend::remove)
    }

    /**
     * Missing or non-numeric values read as 0.
     */
    private fun loadThrottle(): PinThrottle.State = PinThrottle.State(
        failCount = backend.get(KEY_PIN_FAILS)?.toIntOrNull() ?: 0,
        lockoutLevel = backend.get(KEY_PIN_LEVEL)?.toIntOrNull() ?: 0,
        lockoutUntilMs = backend.get(KEY_PIN_UNTIL)?.toLongOrNull() ?: 0L,
    )

    private fun saveThrottle(state: PinThrottle.State) {
        backend.put(KEY_PIN_FAILS, state.failCount.toString())
        backend.put(KEY_PIN_LEVEL, state.lockoutLevel.toString())
        backend.put(KEY_PIN_UNTIL, state.lockoutUntilMs.toString())
    }

    /** Löscht alle gespeicherten Daten (Konto, Passwort, Server, Ports, PIN). */
    override fun clearAll() {
        ALL_KEYS.forEach(backend::remove)
    }

    private fun putOrRemove(key: String, value: String?) {
        // A blank value is removed like null, so the getter then returns null rather than an empty
        // string.
        if (value.isNullOrBlank()) backend.remove(key) else backend.put(key, value)
    }

    companion object {
        private const val KEY_ADDRESS = "account_address"
        private const val KEY_PASSWORD = "mail_password"
        private const val KEY_SERVER_HOST = "server_host"
        private const val KEY_IMAP_PORT = "imap_port"
        private const val KEY_SMTP_PORT = "smtp_port"
        private const val KEY_PIN_SALT = "pin_salt"
        private const val KEY_PIN_V2 = "pin_verifier"
        private const val KEY_PIN_FAILS = "pin_fail_count"
        private const val KEY_PIN_LEVEL = "pin_lockout_level"
        private const val KEY_PIN_UNTIL = "pin_lockout_until"

        private val ALL_KEYS = listOf(
            KEY_ADDRESS, KEY_PASSWORD, KEY_SERVER_HOST,
            KEY_IMAP_PORT, KEY_SMTP_PORT,
            KEY_PIN_SALT, KEY_PIN_V2, KEY_PIN_FAILS, KEY_PIN_LEVEL, KEY_PIN_UNTIL,
        )
    }
}
