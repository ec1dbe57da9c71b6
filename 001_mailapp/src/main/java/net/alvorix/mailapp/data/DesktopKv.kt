package net.alvorix.mailapp.data

import java.io.File
import java.util.Locale

/**
 * Entry point + config location for the desktop key/value store.
 *
 * The [backend] is chosen on first use: Windows uses the encrypted file
 * ([EncryptedFileBackend]) with DPAPI; other systems prefer the Secret Service
 * keyring ([SecretServiceBackend]) and fall back to the encrypted file without
 * DPAPI when no keyring is reachable.
 *
 * [osKeyStorageActive] reports whether OS-level key protection is in effect.
 */
object DesktopKv {

    /** App config dir: Windows %APPDATA%\SentinelMail, otherwise $XDG_CONFIG_HOME/SentinelMail or ~/.config/SentinelMail. */
    fun configDir(): File = File(
        when {
            "win" in System.getProperty("os.name").lowercase(Locale.ROOT) ->
                System.getenv("APPDATA") ?: System.getProperty("user.home")
            else -> System.getenv("XDG_CONFIG_HOME")
                ?.takeIf { it.isNotBlank() }
                ?: "${System.getProperty("user.home")}/.config"
        },
        "SentinelMail",
    )

    /**
     * The backend is chosen on first access and fixed for the life of the process.
     */
    val backend: KVBackend by lazy {
        when {
            "win" in System.getProperty("os.name").lowercase(Locale.ROOT) -> {
                // osKeyStorageActive is only set inside this initializer, so it reads false until
                // backend is first touched.
                osKeyStorageActive = true
                EncryptedFileBackend(dir = configDir(), useDpapi = true)
            }
            // Use the user's keyring when a Secret Service implementation is
            // reachable, else the app-owned encrypted file.
            SecretServiceBackend.available -> {
                osKeyStorageActive = true
                SecretServiceBackend
            }
            else -> {
                osKeyStorageActive = false
                EncryptedFileBackend(dir = configDir(), useDpapi = false)
            }
        }
    }

    /** Set true when an OS key (DPAPI) or user keyring protects the data at rest. */
    @Volatile
    var osKeyStorageActive: Boolean = false
        /**
         * Only the backend initializer changes this value.
         */
        private set

    /** Convenience namespaced pref accessors. */
    fun pref(key: String): String? = backend["pref:$key"]
    /**
     * Uses the same "pref:" prefix as pref, so values written here can be read back there.
     */
    fun setPref(key: String, value: String) = backend.put("pref:$key", value)
}
