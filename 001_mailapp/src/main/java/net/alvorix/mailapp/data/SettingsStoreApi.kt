/*
 * Declares the app's non-secret settings as readable and writable properties, plus one operation
 * to clear them.
 */
package net.alvorix.mailapp.data

/**
 * Contract of the non-secret settings store.
 */
interface SettingsStoreApi {
    var checkIntervalMinutes: Int
    var appLockEnabled: Boolean
    var lastSeenInboxUid: Long
    /**
     * In IMAP a UID only identifies a message together with its mailbox's UIDVALIDITY value, so
     * the two are kept as a pair.
     */
    var lastSeenInboxUidValidity: Long
    var notificationsEnabled: Boolean
    var pushEnabled: Boolean
    var undoSendSeconds: Int
    var signaturePersonal: String
    var signatureShared: String
    var alwaysLoadImageSenders: Set<String>
    var recentSearchesEncoded: String
    var snoozeRecordsEncoded: String
    fun clear()
}
