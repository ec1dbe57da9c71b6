package net.alvorix.mailapp.data

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/**
 * [KVBackend] backed by the freedesktop Secret Service (libsecret) via JNA,
 * on `net.alvorix.mail.desktop`. The same store GNOME Keyring /
 * KWallet implement; gracefully unavailable when the library or service is
 * missing.
 */
internal object SecretServiceBackend : KVBackend {

    /**
     * Loaded once. When it is null, every lib?. call is a no-op, so get returns null and put and
     * remove do nothing.
     */
    private val lib: LibSecret? = runCatching { Native.load("secret-1", LibSecret::class.java) }.getOrNull()

    private val schema: Pointer? = runCatching {
        // The attribute list is name/type pairs and must end with null. Lookups must use these
        // same names.
        lib?.secret_schema_new("net.alvorix.mail.desktop.password", 0,
            "application", 0, "key", 0, null)
    }.getOrNull()

    // SECURITY: never trust "the library loaded + a schema exists" as proof the
    // Secret Service is *usable*. On a headless runner (no secret service, no
    // running bus) `libsecret-1.so` either fails to load or raises a GError on
    // the first call -- report unavailable rather than crash.
    @JvmStatic
    val available: Boolean by lazy {
        if (lib == null || schema == null) false else runCatching {
            // Probe a trivial, harmless lookup. Any exception here (no bus, no
            // service, locked collection) means "not usable".
            val error = PointerByReference()
            // This looks up an item under a fixed dummy key, so a missing item is the expected
            // result.
            lib!!.secret_password_lookup_sync(schema, null, error, "application", "net.alvorix.mail.desktop", "key", "__probe__", null)
            // A missing item is a NULL password with a NULL error -- service is up.
            error.value == null
        }.getOrDefault(false)
    }

    override fun get(key: String): String? = runCatching {
        // Passing no error pointer means a service failure returns null, which looks the same as a
        // missing key.
        lib?.secret_password_lookup_sync(schema, null, null, "application", "net.alvorix.mail.desktop", "key", key, null)
    }.getOrNull()

    override fun put(key: String, value: String) {
        runCatching {
            // put and remove swallow every failure, so a store can be lost silently. The
            // attributes match get, so the item is found again under key.
            lib?.secret_password_store_sync(schema, 0, null, "Sentinel Mail: $key", value, null, null,
                "application", "net.alvorix.mail.desktop", "key", key, null)
        }
    }

    override fun remove(key: String) {
        runCatching { lib?.secret_password_clear_sync(schema, null, null, "application", "net.alvorix.mail.desktop", "key", key, null) }
    }
}
