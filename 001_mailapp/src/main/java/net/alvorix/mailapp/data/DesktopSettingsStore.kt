/*
 * Maps each settings property onto a string entry in a key-value backend, with "set:" before every
 * key. Numbers are stored as decimal text, booleans as "1" or "0", and the sender set as one
 * comma-joined string. A missing value, or one that fails to parse, falls back to the getter's
 * default. Every read and write goes straight to the backend.
 */
package net.alvorix.mailapp.data

/** Desktop settings store, backed by the [DesktopKv] key-value backend. */
class DesktopSettingsStore private constructor(
    private val backend: KVBackend
) : SettingsStoreApi {

    /**
     * The public constructor uses the shared DesktopKv backend; the private one accepts any
     * backend.
     */
    constructor() : this(DesktopKv.backend)

    private fun str(key: String, default: String): String = backend["set:$key"] ?: default
    private fun putStr(key: String, value: String) = backend.put("set:$key", value)
    private fun int(key: String, default: Int): Int =
        backend["set:$key"]?.toIntOrNull() ?: default
    private fun long(key: String, default: Long): Long =
        backend["set:$key"]?.toLongOrNull() ?: default
    /**
     * Only the exact text "1" reads as true. Any other stored text reads as false, not as the
     * default.
     */
    private fun bool(key: String, default: Boolean): Boolean =
        backend["set:$key"]?.let { it == "1" } ?: default

    override var checkIntervalMinutes: Int
        get() = int("check_interval_minutes", 15)
        set(v) = putStr("check_interval_minutes", v.toString())

    override var appLockEnabled: Boolean
        get() = bool("app_lock_enabled", false)
        set(v) = putStr("app_lock_enabled", if (v) "1" else "0")

    override var lastSeenInboxUid: Long
        get() = long("last_seen_inbox_uid", 0L)
        set(v) = putStr("last_seen_inbox_uid", v.toString())

    /**
     * Defaults to -1 when nothing is stored, unlike the uid above, which defaults to 0.
     */
    override var lastSeenInboxUidValidity: Long
        get() = long("last_seen_inbox_uidvalidity", -1L)
        set(v) = putStr("last_seen_inbox_uidvalidity", v.toString())

    override var notificationsEnabled: Boolean
        get() = bool("notifications_enabled", true)
        set(v) = putStr("notifications_enabled", if (v) "1" else "0")

    override var pushEnabled: Boolean
        get() = bool("push_enabled", true)
        set(v) = putStr("push_enabled", if (v) "1" else "0")

    override var undoSendSeconds: Int
        get() = int("undo_send_seconds", 5)
        set(v) = putStr("undo_send_seconds", v.toString())

    override var signaturePersonal: String
        get() = str("signature_personal", "")
        set(v) = putStr("signature_personal", v)

    override var signatureShared: String
        get() = str("signature_shared", "")
        set(v) = putStr("signature_shared", v)

    /**
     * Reading trims entries and drops blanks. Writing sorts them, so {b, a} is stored as "a,b" and
     * an empty set as "".
     */
    override var alwaysLoadImageSenders: Set<String>
        get() = str("always_load_image_senders", "")
            .split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        set(v) = putStr("always_load_image_senders", v.sorted().joinToString(","))

    override var recentSearchesEncoded: String
        get() = str("recent_searches", "")
        set(v) = putStr("recent_searches", v)

    override var snoozeRecordsEncoded: String
        get() = str("snooze_records", "")
        set(v) = putStr("snooze_records", v)

    /**
     * Removes only the keys listed in ALL_KEYS, so a new setting must be added there to be cleared
     * by this call.
     */
    override fun clear() {
        for (k in ALL_KEYS) backend.remove("set:$k")
    }

    companion object {
        // Every settings key that [clear] removes.
        private val ALL_KEYS = listOf(
            "check_interval_minutes", "app_lock_enabled",
            "last_seen_inbox_uid", "last_seen_inbox_uidvalidity",
            "notifications_enabled", "notification_permission_asked",
            "push_enabled", "undo_send_seconds",
            "signature_personal", "signature_shared",
            "always_load_image_senders",
            "recent_searches",
            "snooze_records"
        )
    }
}
