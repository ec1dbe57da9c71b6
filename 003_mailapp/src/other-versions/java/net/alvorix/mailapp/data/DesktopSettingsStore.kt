/*
 * Keeps non-secret settings in a key-value backend, storing every value as text under a
 * "set:"-prefixed key. Reads parse the stored string and fall back to each setting's default when
 * the key is missing or cannot be parsed. clear removes the keys listed in ALL_KEYS.
 */
package net.alvorix.mailapp.data

/** Desktop [SettingsStoreApi] over a [KVBackend], under a `set:` key prefix. Scalars are stored
 *  as strings and parsed with the supplied default on read. */
class DesktopSettingsStore(private val backend: KVBackend = DesktopKv.backend) : SettingsStoreApi {

    /**
     * Every read, write and removal goes through this prefix, so "undo_send_seconds" is stored as
     * "set:undo_send_seconds".
     */
    private fun key(k: String) = "set:$k"

    private fun get(k: String, default: String): String = backend.get(key(k)) ?: default
    private fun set(k: String, v: String) { backend.put(key(k), v) }

    /**
     * A stored value that is not a number, such as "abc", reads as the default instead of
     * throwing.
     */
    private fun getInt(k: String, default: Int): Int = backend.get(key(k))?.toIntOrNull() ?: default
    private fun getLong(k: String, default: Long): Long = backend.get(key(k))?.toLongOrNull() ?: default

    override var checkIntervalMinutes: Int
        get() = getInt("check_interval_minutes", 15)
        set(v) = set("check_interval_minutes", v.toString())

    /**
     * Only "1" reads as true. Any other stored text, or a missing key, reads as false.
     */
    override var appLockEnabled: Boolean
        get() = backend.get(key("app_lock_enabled"))?.let { it == "1" } ?: false
        set(v) = set("app_lock_enabled", if (v) "1" else "0")

    override var lastSeenInboxUid: Long
        get() = getLong("last_seen_inbox_uid", 0L)
        set(v) = set("last_seen_inbox_uid", v.toString())

    override var lastSeenInboxUidValidity: Long
        get() = getLong("last_seen_inbox_uidvalidity", -1L)
        set(v) = set("last_seen_inbox_uidvalidity", v.toString())

    override var undoSendSeconds: Int
        get() = getInt("undo_send_seconds", 5)
        set(v) = set("undo_send_seconds", v.toString())

    override var signaturePersonal: String
        get() = get("signature_personal", "")
        set(v) = set("signature_personal", v)

    override var signatureShared: String
        get() = get("signature_shared", "")
        set(v) = set("signature_shared", v)

    /**
     * The set is kept as one comma-joined string. On read, entries are trimmed, blanks are dropped
     * and duplicates merge, so " a@x, ,b@y" gives {a@x, b@y}. Writes sort the entries, so equal
     * sets always store identical text.
     */
    override var alwaysLoadImageSenders: Set<String>
        get() = get("always_load_image_senders", "")
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
        set(v) = set("always_load_image_senders", v.sorted().joinToString(","))

    override var recentSearchesEncoded: String
        get() = get("recent_searches", "")
        set(v) = set("recent_searches", v)

    override var snoozeRecordsEncoded: String
        get() = get("snooze_records", "")
        set(v) = set("snooze_records", v)

    override fun clear() {
        // Each listed key is removed separately; a key not in ALL_KEYS stays in the backend.
        for (k in ALL_KEYS) backend.remove(key(k))
    }

    companion object {
        private val ALL_KEYS = listOf(
            "check_interval_minutes", "app_lock_enabled",
            "last_seen_inbox_uid", "last_seen_inbox_uidvalidity", "notifications_enabled",
            "notification_permission_asked", "undo_send_seconds",
            "signature_personal", "signature_shared", "always_load_image_senders",
            "recent_searches", "snooze_records",
        )
    }
}
