package net.alvorix.mailapp.data

import java.io.File

// Desktop JVM key-value store. The backend is chosen per OS:
//  - Windows -> encrypted file store in the config dir, DPAPI-protected when `WinDpapi.probe()`
//    succeeds, otherwise the labeled encrypted file store.
//  - Other -> Secret Service if available, else the labeled encrypted file store.
// `osKeyStorageActive` records whether OS key storage is in use.
object DesktopKv {
    // Root config dir per OS (%APPDATA%\SentinelMail on Windows, $XDG_CONFIG_HOME or ~/.config elsewhere).
    fun configDir(): File {
        // Any os.name whose lowercase form contains "win" counts as Windows, both here and in the
        // backend choice below.
        val os = System.getProperty("os.name").lowercase()
        // With APPDATA unset, the folder falls back to the user home. A blank XDG_CONFIG_HOME is
        // treated as unset.
        return if (os.contains("win")) File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "SentinelMail")
               else File(System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() } ?: "${System.getProperty("user.home")}/.config", "SentinelMail")
    }

    /**
     * Chosen once, on the first use of backend, pref or setPref. Later calls reuse the same
     * instance. Windows is tested first, so Secret Service is never consulted there.
     */
    val backend: KVBackend by lazy {
        val os = System.getProperty("os.name").lowercase()
        when {
            os.contains("win") -> if (WinDpapi.probe()) {
                osKeyStorageActive = true
                EncryptedFileBackend(configDir(), dpapi = true)
            } else {
                osKeyStorageActive = false
                System.err.println("Sentinel Mail: Windows secure storage is not available; using the labeled encrypted file store instead.")
                EncryptedFileBackend(configDir(), dpapi = false)
            }
            // Other platforms: Secret Service if present, else the labeled encrypted file fallback.
            SecretServiceBackend.available -> { osKeyStorageActive = true; SecretServiceBackend }
            else -> { osKeyStorageActive = false; EncryptedFileBackend(configDir(), dpapi = false) }
        }
    }

    /**
     * Reads false until backend is first accessed, because the selection above is what sets it.
     * Volatile so other threads see the value written during selection.
     */
    @Volatile var osKeyStorageActive: Boolean = false; private set

    /**
     * Only lowers the flag; nothing in this object raises it again after selection.
     */
    fun noteOsKeyStorageInactive() {
        osKeyStorageActive = false
    }

    /**
     * Every key gets a "pref:" prefix, so pref("x") reads "pref:x" and cannot collide with keys
     * that lack that prefix in the same backend.
     */
    fun pref(key: String): String?          = backend.get("pref:$key")
    fun setPref(key: String, value: String) {
        backend.put("pref:$key", value)
    }
}
