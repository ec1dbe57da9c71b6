package net.alvorix.mailapp.data

/**
 * Non-secret user settings.
 */
interface SettingsStoreApi {
    var checkIntervalMinutes: Int
    var appLockEnabled: Boolean
    var lastSeenInboxUid: Long
    /**
     * Pairs with lastSeenInboxUid. Under IMAP, a UID only identifies a message under the
     * UIDVALIDITY it was seen with.
     */
    var lastSeenInboxUidValidity: Long
    var undoSendSeconds: Int
    /** Personal signature. */
    var signaturePersonal: String
    /** Shared signature. */
    var signatureShared: String
    /** Addresses whose external images the user chose to always load. */
    var alwaysLoadImageSenders: Set<String>
    /** Recent search-term history, encoded as a single string. */
    var recentSearchesEncoded: String
    /** Local snooze records, encoded as a single string. */
    var snoozeRecordsEncoded: String

    fun clear()
}
