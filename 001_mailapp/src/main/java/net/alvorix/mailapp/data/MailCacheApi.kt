/*
 * Defines the cache operations for mail data. Folders, per-folder summaries, single messages and
 * correspondents can each be saved and loaded. There are clear methods for the bound account or
 * for the whole cache, plus queries for save times and total size.
 */
package net.alvorix.mailapp.data

import net.alvorix.mailapp.data.cache.CachePolicy
import net.alvorix.mailapp.data.mail.AddressBook
import net.alvorix.mailapp.data.mail.MailFolder
import net.alvorix.mailapp.data.mail.MailMessage
import net.alvorix.mailapp.data.mail.MailSummary

/** Platform-agnostic surface of the mail cache. */
interface MailCacheApi {
    fun bindAccount(address: String)
    fun saveFolders(folders: List<MailFolder>)
    /**
     * These loads return nullable lists, unlike loadCorrespondents, so an implementation can
     * report that nothing is cached as opposed to an empty result.
     */
    fun loadFolders(): List<MailFolder>?
    fun saveSummaries(folderName: String, summaries: List<MailSummary>)
    fun loadSummaries(folderName: String): List<MailSummary>?
    fun saveMessage(folderName: String, message: MailMessage)
    fun loadMessage(folderName: String, uid: Long): MailMessage?
    fun saveCorrespondents(entries: List<AddressBook.Entry>)
    fun loadCorrespondents(): List<AddressBook.Entry>
    fun savedAtMs(kind: CachePolicy.Kind, name: String): Long
    fun totalSizeBytes(): Long
    fun clearAccount()
    fun clearAll()
}
