package net.alvorix.mailapp.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.alvorix.mailapp.data.AccountRepository
import net.alvorix.mailapp.data.CrashCapture
import net.alvorix.mailapp.data.MailAccount
import net.alvorix.mailapp.data.MailCacheApi
import net.alvorix.mailapp.data.SecureStoreApi
import net.alvorix.mailapp.data.SettingsStoreApi
import net.alvorix.mailapp.data.UpdateCheck
import net.alvorix.mailapp.data.cache.CachePolicy
import net.alvorix.mailapp.data.mail.AddressBook
import net.alvorix.mailapp.data.mail.AllFolderSearch
import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.IdleLogic
import net.alvorix.mailapp.data.mail.IdleWatcher
import net.alvorix.mailapp.data.mail.InlineImages
import net.alvorix.mailapp.data.mail.MailFolder
import net.alvorix.mailapp.data.mail.MailMessage
import net.alvorix.mailapp.data.mail.MailQuota
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.data.mail.MailService
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.data.mail.RecentSearches
import net.alvorix.mailapp.data.mail.SearchFilter
import net.alvorix.mailapp.data.mail.SnoozeLogic
import net.alvorix.mailapp.notify.SnoozeProcessor

/**
 * Holds app state and the **mailbox operations**.
 *
 * Pass a [CrashCapture] and the ViewModel's coroutine scope gains a
 * top-level `CoroutineExceptionHandler`, so exceptions that nothing awaits —
 * launched-and-forgotten work — are recorded instead of killing the process.
 */
class MailViewModel(
    val secureStore: SecureStoreApi,
    val settingsStore: SettingsStoreApi,
    val cache: MailCacheApi,
    private val onSignOutPlatform: () -> Unit,
    private val crashCapture: CrashCapture?,
    /** Hand newly-arrived mail to the platform's notifier, as summaries. */
    private val onNewMailArrived: (List<MailSummary>) -> Unit,
    /**
     * The installed app's version code, read by the host platform and used by
     * the update check. Null where no version is readable.
     */
    internal val updateVersionCode: Long?,
) {
    internal val accounts = AccountRepository(secureStore)

    /**
     * SupervisorJob keeps one failed child from cancelling the others and the scope.
     * Main.immediate keeps the Compose state writes below on the main thread. With no
     * crashCapture, EmptyCoroutineContext adds no handler, so uncaught errors behave as they would
     * without one.
     */
    private val scope =
        CoroutineScope(
            SupervisorJob() + Dispatchers.Main.immediate +
                (crashCapture?.coroutineExceptionHandler() ?: EmptyCoroutineContext),
        )

    private var service: MailService? = null

    var account by mutableStateOf<MailAccount?>(null)
        internal set

    /**
     * App lock: the locked flag. Locking the app is not signing out. Starts
     * locked whenever the feature is on, so a cold start never reveals a
     * mailbox before the lock screen.
     */
    var locked by mutableStateOf(false)
        private set

    var folders by mutableStateOf<List<MailFolder>>(emptyList())
        private set
    var foldersLoading by mutableStateOf(false)
        private set
    var foldersError by mutableStateOf<String?>(null)
        private set

    /** Set when the last tree load was served from cache because the server
     * was unreachable — the shell shows an offline banner, not an error. */
    var offline by mutableStateOf(false)
        private set

    /** Set when the list being rendered is the cache copy, not live data. */
    var listFromCache by mutableStateOf(false)
        private set

    /** Addresses contacted on prior loads — powers Compose's typeahead. */
    var correspondents by mutableStateOf<List<AddressBook.Entry>>(emptyList())
        private set

    /** Disk usage from the server's QUOTA, or null when it is unavailable. */
    var quota by mutableStateOf<MailQuota?>(null)
        private set

    /** Recent search queries. */
    var recentSearches by mutableStateOf<List<String>>(emptyList())
        private set

    private var folderRetryJob: Job? = null

    init {
        account = accounts.activeAccount()
        // Starts locked whenever app lock is enabled, independent of whether an account exists.
        locked = settingsStore.appLockEnabled
        recentSearches = RecentSearches.decode(settingsStore.recentSearchesEncoded)
        if (account != null) {
            refreshService()
            // Bind the cache to this address before reading correspondents from it.
            cache.bindAccount(account!!.address)
            correspondents = cache.loadCorrespondents()
            // Return any snoozed mail that fell due while the app was closed.
            scope.launch {
                // Failures are contained here so they never reach the scope's exception handler.
                runCatching { SnoozeProcessor.processDue(secureStore, settingsStore) }
            }
            loadQuota()
        }
    }

    private val blockedSpecialText =
        "That folder has a job — Inbox, Sent, Drafts, Archive, Trash, and Junk are the mailbox's furniture and can't be renamed or deleted."

    fun close() {
        activeWatcher?.close()
        scope.cancel()
    }

    fun lockNow() {
        // Does nothing while the lock feature is off.
        if (settingsStore.appLockEnabled) locked = true
    }

    fun unlock() {
        locked = false
    }

    internal fun refreshService() {
        service = account?.let(AccountRepository::serviceFor)
    }

    /**
     * Sign in to the mailbox with the given address and password; the server
     * name and ports are optional. The outcome is reported through [onResult].
     */
    fun signIn(
        address: String,
        password: String,
        host: String?,
        imapPort: Int?,
        smtpPort: Int?,
        onResult: (error: String?) -> Unit,
    ) {
        scope.launch {
            try {
                // If this throws, account and service keep their previous values and only the
                // error is reported.
                val signedIn = accounts.signIn(host, imapPort, smtpPort, address, password)
                account = signedIn
                refreshService()
                // Bind before loadFolders, because the folder refresh reads and writes the cache.
                cache.bindAccount(signedIn.address)
                loadFolders()
                onResult(null)
            } catch (e: Exception) {
                onResult(friendlyError(e))
            }
        }
    }

    /** Clear this device's session: the cached mail, the stored account and
     * the settings, then reset the in-memory state. */
    fun signOut() {
        // Stop the background retry first so it can't refetch into the state being cleared. Close
        // the idle connection before the account goes away.
        folderRetryJob?.cancel()
        folderRetryJob = null
        activeWatcher?.close()
        service?.clearCache()
        cache.clearAll()
        accounts.signOut()
        // This also drops the stored new-mail baseline and snooze records, which live in the
        // settings store.
        settingsStore.clear()
        onSignOutPlatform()
        account = null
        service = null
        folders = emptyList()
        correspondents = emptyList()
        quota = null
        recentSearches = emptyList()
        offline = false
        listFromCache = false
    }

    /**
     * error() throws IllegalStateException. Callers that route it through friendlyError surface
     * "Not signed in." via the message fallback.
     */
    internal fun requireService(): MailService =
        service ?: error("Not signed in.")

    private fun requireAccount(): MailAccount =
        account ?: error("Not signed in.")

    // ---- Mailbox operations ----

    /**
     * Load the folder tree. Fire-and-forget from the caller's perspective:
     * the UI reads [folders] / [foldersLoading] / [foldersError]. On a failed
     * live fetch the tree falls back to its cache — a dropped connection does
     * not erase a populated folder list — and a background retry is scheduled.
     */
    fun loadFolders() {
        // Without an account nothing is launched and the loading flag stays untouched.
        val acct = account ?: return
        // Set before launching, so the UI sees the loading state and a cleared error at once.
        foldersLoading = true
        foldersError = null
        scope.launch { refreshFolders(acct) }
    }

    internal suspend fun refreshFolders(acct: MailAccount) {
        try {
            // With no service, requireService throws into the catch below, which still falls back
            // to the cache.
            val fresh = requireService().listFolders(acct.address, acct.password)
            folders = fresh
            offline = false
            // A live load succeeded, so any pending background retry is no longer needed.
            folderRetryJob?.cancel()
            cache.saveFolders(fresh)
        } catch (e: Exception) {
            // Fall back only to a cache that has actually been populated —
            // serving an empty tree as "cached" would mask the real error.
            val fromCache = cache.loadFolders()
            // Null or empty both count as no cache, and the real error is shown instead.
            if (!fromCache.isNullOrEmpty()) {
                folders = fromCache
                offline = true
                // Keep trying in the background while the cached tree stands.
                scheduleFolderRetry()
            } else {
                foldersError = friendlyError(e)
            }
        } finally {
            foldersLoading = false
        }
    }

    private fun scheduleFolderRetry() {
        // At most one retry loop. When refreshFolders fails inside this loop, its own call back
        // here returns immediately because this job is still active.
        if (folderRetryJob?.isActive == true) return
        val acct = account ?: return
        folderRetryJob = scope.launch {
            var attempt = 0
            // refreshFolders sets offline to false on a live success, which ends the loop. Each
            // failed attempt waits backoffMs(attempt) before trying again.
            while (offline) {
                attempt++
                delay(IdleLogic.backoffMs(attempt))
                refreshFolders(acct)
            }
        }
    }

    /** Epoch-ms stamp of the cached folder tree while offline, else 0. */
    fun foldersSavedAtMs(): Long =
        if (offline) cache.savedAtMs(CachePolicy.Kind.FOLDERS, "tree") else 0L

    /**
     * Load a folder's message list. On failure falls back to the cached list
     * when one exists: a dropped connection does not erase a populated mailbox.
     *
     * @param onCached called with the folder's cached list as soon as the
     *   cache is read — before the live round-trip. A cache hit is reported
     *   via [listFromCache].
     * @param forceRefresh passed through to [MailService.listMessages].
     */
    suspend fun loadMessages(
        folder: String,
        forceRefresh: Boolean,
        onCached: ((List<MailSummary>) -> Unit)?,
    ): List<MailSummary> {
        val acct = requireAccount()
        // The cache is read only when a callback is given, and before the live fetch starts.
        onCached?.let { cb ->
            cache.loadSummaries(folder)?.let { cached ->
                listFromCache = true
                cb(cached)
            }
        }
        try {
            val fresh =
                requireService().listMessages(
                    acct.address,
                    acct.password,
                    folder,
                    forceRefresh = forceRefresh,
                )
            cache.saveSummaries(folder, fresh)
            // Harvest the page's addresses for compose typeahead.
            account?.let { me ->
                if (fresh.isNotEmpty()) {
                    correspondents = AddressBook.harvest(fresh, me.address, correspondents)
                    cache.saveCorrespondents(correspondents)
                }
            }
            listFromCache = false
            // A live list that got through is also the moment to check whether
            // the tree can leave its offline state too.
            if (offline) loadFolders()
            // Opening the Inbox sets the new-mail baseline, so mail already on screen is not later
            // reported as new.
            if (folder.equals("INBOX", ignoreCase = true)) markInboxSeen()
            return fresh
        } catch (e: Exception) {
            // Read again here, so the fallback may return the same list onCached already
            // delivered. With no cache, the original error propagates.
            val cached = cache.loadSummaries(folder)
            if (cached != null) {
                listFromCache = true
                return cached
            }
            throw e
        }
    }

    private fun markInboxSeen() {
        val acct = account ?: return
        scope.launch {
            runCatching {
                val (validity, maxUid) = requireService().inboxState(acct.address, acct.password)
                settingsStore.lastSeenInboxUidValidity = validity
                settingsStore.lastSeenInboxUid = maxUid
            }
        }
    }

    /**
     * Epoch-ms stamp of a folder's cached message list, or 0 when no usable
     * cache exists.
     */
    fun cachedListAtMs(folder: String): Long =
        cache.savedAtMs(CachePolicy.Kind.SUMMARIES, "list|$folder")

    /** Server-side search within one folder. */
    suspend fun search(folder: String, query: String, filter: SearchFilter): List<MailSummary> {
        val acct = requireAccount()
        return requireService().search(acct.address, acct.password, folder, query, filter = filter)
    }

    /**
     * Search every known folder at once — the loaded tree, else the cached
     * tree, else just the Inbox.
     */
    suspend fun searchAll(query: String, filter: SearchFilter): AllFolderSearch {
        val acct = requireAccount()
        val folderNames =
            folders.map { it.name }.ifEmpty { cache.loadFolders()?.map { f -> f.name } ?: listOf("INBOX") }
        return requireService().searchAll(acct.address, acct.password, query, folderNames, filter)
    }

    /** Push a query onto the recents and persist it. */
    fun recordSearch(query: String) {
        recentSearches = RecentSearches.add(recentSearches, query)
        settingsStore.recentSearchesEncoded = RecentSearches.encode(recentSearches)
    }

    /**
     * The reader's copy of a message, plus whether it came from cache and —
     * when it did — when that copy was saved.
     */
    data class LoadedMessage(
        val message: MailMessage,
        val fromCache: Boolean,
        val savedAtMs: Long,
    )

    /**
     * Load one message for the reader. Fetched bodies are cached; on a failed
     * fetch the cached body is the fallback, flagged with its save time, and
     * when neither exists the fetch error surfaces.
     */
    suspend fun loadMessage(folder: String, uid: Long): LoadedMessage {
        val acct = requireAccount()
        return try {
            val fresh = requireService().getMessage(acct.address, acct.password, folder, uid)
            cache.saveMessage(folder, fresh)
            // A live copy has no cache timestamp, so 0.
            LoadedMessage(fresh, fromCache = false, savedAtMs = 0L)
        } catch (e: Exception) {
            val cached = cache.loadMessage(folder, uid) ?: throw e
            LoadedMessage(cached, fromCache = true, savedAtMs = cache.savedAtMs(CachePolicy.Kind.MESSAGE, "msg|$folder|$uid"))
        }
    }

    /** The inline image parts of a message. */
    suspend fun inlineImages(folder: String, uid: Long): Map<String, InlineImages.Part> {
        val acct = requireAccount()
        return requireService().inlineImages(acct.address, acct.password, folder, uid)
    }

    /** Download one attachment's decoded bytes on user request. */
    suspend fun downloadAttachment(folder: String, uid: Long, partIndex: String): ByteArray {
        val acct = requireAccount()
        return requireService().downloadAttachment(acct.address, acct.password, folder, uid, partIndex)
    }

    /** Move a message to the account's Archive folder. */
    suspend fun archive(folder: String, uid: Long) {
        val acct = requireAccount()
        requireService().archive(acct.address, acct.password, folder, uid)
    }

    /** Move a message to Trash. */
    suspend fun delete(folder: String, uid: Long) {
        val acct = requireAccount()
        requireService().delete(acct.address, acct.password, folder, uid)
    }

    /** Move a message to [target]. */
    suspend fun moveTo(folder: String, uid: Long, target: String) {
        val acct = requireAccount()
        requireService().moveTo(acct.address, acct.password, folder, uid, target)
    }

    /** Mark a message read or unread. */
    suspend fun setSeen(folder: String, uid: Long, seen: Boolean) {
        val acct = requireAccount()
        requireService().setSeen(acct.address, acct.password, folder, uid, seen)
    }

    /** Set or clear a message's star. */
    suspend fun setStarred(folder: String, uid: Long, starred: Boolean) {
        val acct = requireAccount()
        requireService().setStarred(acct.address, acct.password, folder, uid, starred)
    }

    /**
     * Send. A draft that travelled with the model is deleted only after
     * submission succeeds, so a failed send never costs the draft.
     */
    suspend fun send(fromFolder: String, model: ComposeModel) {
        val acct = requireAccount()
        requireService().send(fromFolder, acct.address, model, acct.password)
        // Runs only after send returned normally; a throwing send leaves the draft in place.
        model.draftUid?.let { draft ->
            // Best-effort cleanup: the mail is already sent, so a failed draft
            // delete must not alarm the sender.
            runCatching { requireService().deleteDraft(acct.address, acct.password, draft) }
        }
    }

    /** Save a draft to the account's Drafts folder. Returns the draft uid. */
    suspend fun saveDraft(model: ComposeModel): Long {
        val acct = requireAccount()
        return requireService().saveDraft(acct.address, acct.password, model)
    }

    /** Open a saved draft uid into a composer model. */
    suspend fun openDraft(draftUid: Long): ComposeModel {
        val acct = requireAccount()
        return requireService().openDraft(acct.address, acct.password, draftUid)
    }

    /** Delete a saved draft by uid. */
    suspend fun deleteDraft(draftUid: Long) {
        val acct = requireAccount()
        requireService().deleteDraft(acct.address, acct.password, draftUid)
    }

    private fun nameProblemText(problem: MailRules.NameProblem): String = when (problem) {
        MailRules.NameProblem.BLANK -> "Give the folder a name first."
        MailRules.NameProblem.TOO_LONG -> "That name is too long — 64 characters at most."
        MailRules.NameProblem.EMPTY_SEGMENT -> "That name has an empty section (a doubled, leading, or trailing separator)."
        MailRules.NameProblem.SHARED_NAMESPACE -> "Names beginning with \"Shared\" belong to the shared folders, which are managed on the server."
        MailRules.NameProblem.BAD_CHARS -> "That name contains a character folder names can't use."
    }

    /** Create a folder. Maps failures to a friendly message for the caller;
     * refreshes the tree on success so the new folder shows up immediately. */
    fun createFolder(name: String, onResult: (error: String?) -> Unit) {
        val acct = account
        if (acct == null) {
            onResult("Not signed in.")
            return
        }
        // Validation runs before any network work, and an invalid name returns synchronously
        // through onResult.
        MailRules.validateFolderName(name)?.let {
            onResult(nameProblemText(it))
            return
        }
        scope.launch {
            try {
                requireService().createFolder(acct.address, acct.password, name.trim())
                loadFolders()
                onResult(null)
            } catch (e: Exception) {
                onResult(friendlyError(e))
            }
        }
    }

    /** Rename a user folder in place (its parent path is unchanged). */
    fun renameFolder(folder: MailFolder, newLeaf: String, onResult: (error: String?) -> Unit) {
        val acct = account
        if (acct == null) {
            onResult("Not signed in.")
            return
        }
        // Special folders are refused before the new name is even validated.
        if (MailRules.manageRail(folder.name, folder.attributes) == MailRules.ManageRail.BLOCKED_SPECIAL) {
            onResult(blockedSpecialText)
            return
        }
        MailRules.validateFolderName(newLeaf)?.let {
            onResult(nameProblemText(it))
            return
        }
        // The separator is guessed from the name itself: '/' if present, otherwise '.'. For
        // example, "Projects/Old" renamed to "Done" becomes "Projects/Done", and "Work.Old"
        // becomes "Work.Done". A name with neither separator has no parent, so the target is just
        // the new leaf.
        val delimiter = if ('/' in folder.name) '/' else '.'
        // With the empty default, a top-level name gives "" rather than the whole name.
        val parent = folder.name.substringBeforeLast(delimiter, "")
        val target = if (parent.isEmpty()) newLeaf.trim() else "$parent$delimiter${newLeaf.trim()}"
        scope.launch {
            try {
                requireService().renameFolder(acct.address, acct.password, folder.name, target)
                loadFolders()
                onResult(null)
            } catch (e: Exception) {
                onResult(friendlyError(e))
            }
        }
    }

    /** Delete a folder; the mailbox's special folders are refused. */
    fun deleteFolder(folder: MailFolder, onResult: (error: String?) -> Unit) {
        val acct = account
        if (acct == null) {
            onResult("Not signed in.")
            return
        }
        if (MailRules.manageRail(folder.name, folder.attributes) == MailRules.ManageRail.BLOCKED_SPECIAL) {
            onResult(blockedSpecialText)
            return
        }
        scope.launch {
            try {
                requireService().deleteFolder(acct.address, acct.password, folder.name)
                loadFolders()
                onResult(null)
            } catch (e: Exception) {
                onResult(friendlyError(e))
            }
        }
    }

    /** Refresh the footer quota; unsupported or failed → null. */
    fun loadQuota() {
        val acct = account ?: return
        scope.launch {
            // Any failure, including an unsupported QUOTA, leaves quota null.
            quota = runCatching { requireService().quota(acct.address, acct.password) }.getOrNull()
        }
    }

    /**
     * Snooze [summary] from [folder] until the choice's return time: resolve
     * the message's `Message-ID` (a header fetch when the summary lacks one),
     * move it to the Snoozed folder, then record when it should return.
     *
     * A message without a `Message-ID` can't be tracked, so the snooze is
     * declined rather than half-performed.
     */
    suspend fun snooze(folder: String, summary: MailSummary, choice: SnoozeLogic.Choice) {
        val acct = requireAccount()
        // Use the summary's Message-ID when present, else fetch it. If both are null, throw before
        // anything is moved.
        val msgId =
            summary.messageId
                ?: requireService().messageIdForUid(acct.address, acct.password, folder, summary.uid)
                ?: error("That message carries no Message-ID, so its return can't be tracked. Snooze isn't available for it.")

        // Move first: if this throws, nothing was recorded, so no orphaned
        // snooze is left behind.
        requireService().moveTo(acct.address, acct.password, folder, summary.uid, MailRules.snoozedTarget())

        // The return time is computed from the moment the move succeeded.
        val nowMs = System.currentTimeMillis()
        settingsStore.snoozeRecordsEncoded =
            SnoozeLogic.upsert(
                SnoozeLogic.decode(settingsStore.snoozeRecordsEncoded),
                SnoozeLogic.Record(msgId, folder, SnoozeLogic.returnTimeMs(choice, nowMs), summary.subject),
            ).let(SnoozeLogic::encode)
    }

    // ---- New-mail responsiveness ----

    private var runningChecker: Job? = null

    /** The IDLE connection currently held open, if any — closed on sign-out so
     * an abandoned session never idles on the server after logout. */
    @Volatile
    private var activeWatcher: IdleWatcher? = null

    /**
     * Keep new-mail checking running while the app is open: an IDLE session
     * when push and notifications are on, otherwise a poll at the configured
     * interval (a one-minute wait when no interval is set).
     */
    fun startRunningChecker() {
        // Only the first call starts a loop. The field is never cleared here, so later calls are
        // no-ops for the ViewModel's lifetime.
        if (runningChecker != null) return
        fun idleCanRun() = account != null && !locked &&
            IdleLogic.shouldRun(true, settingsStore.pushEnabled, settingsStore.notificationsEnabled)
        runningChecker = scope.launch {
            while (isActive) {
                val acct = account
                if (acct != null && idleCanRun()) {
                    // After an idle session returns, loop straight back with no poll delay. The
                    // waits inside runIdleSession pace the retries.
                    runIdleSession(acct)
                    runCatching { SnoozeProcessor.processDue(secureStore, settingsStore) }
                    continue
                }
                val minutes = settingsStore.checkIntervalMinutes
                // Interval in minutes to milliseconds, e.g. 5 → 300_000 ms. With no interval set,
                // the loop still wakes every 60_000 ms but polls nothing. Meanwhile it checks each
                // second whether IDLE can run (after sign-in, unlock, or push switched back on) and
                // then starts it at once.
                val waitUntil = System.currentTimeMillis() + (if (minutes > 0) minutes * 60_000L else 60_000L)
                while (System.currentTimeMillis() < waitUntil && !idleCanRun()) delay(1_000L)
                if (idleCanRun()) continue
                val current = account ?: continue
                // Polls only when an interval is configured and the app is unlocked. The account
                // is re-read after the wait, so a sign-out during the delay skips the tick.
                if (minutes > 0 && !locked) pollTick(current)
            }
        }
    }

    private suspend fun pollTick(acct: MailAccount) {
        runCatching { SnoozeProcessor.processDue(secureStore, settingsStore) }
        runCatching {
            val (validity, maxUid) = requireService().inboxState(acct.address, acct.password)
            // A changed UIDVALIDITY invalidates every stored uid, so just rebaseline. Only a
            // higher uid under the same validity means new mail, and that triggers a tree refresh.
            if (validity != settingsStore.lastSeenInboxUidValidity) {
                settingsStore.lastSeenInboxUidValidity = validity
                settingsStore.lastSeenInboxUid = maxUid
            } else if (maxUid > settingsStore.lastSeenInboxUid) {
                val seenUid = settingsStore.lastSeenInboxUid
                settingsStore.lastSeenInboxUid = maxUid
                val fresh = requireService().listFolders(acct.address, acct.password)
                folders = fresh
                offline = false
                cache.saveFolders(fresh)
                // The timed check announces what arrived since the last look, as IDLE does.
                if (settingsStore.notificationsEnabled) {
                    val arrived = requireService().listMessages(acct.address, acct.password, "INBOX", forceRefresh = false)
                        .filter { it.uid > seenUid }.sortedByDescending { it.uid }
                    if (arrived.isNotEmpty()) onNewMailArrived(arrived)
                }
            }
        }
    }

    /**
     * Hold an IDLE session for [acct] while it stays the signed-in, unlocked
     * account with push and notifications on. A second consecutive failure
     * ends the session; a failed connect waits 15 s before handing back.
     */
    private suspend fun runIdleSession(acct: MailAccount) {
        val watcher = IdleWatcher(acct.config)
        activeWatcher = watcher
        try {
            withContext(Dispatchers.IO) { watcher.connect(acct.address, acct.password) }
            var failures = 0
            // The session stops when the scope is cancelled, another account is signed in
            // (compared by address), the app locks, or push or notifications are switched off. The
            // outer checker loop then re-evaluates.
            while (scope.isActive &&
                account?.address == acct.address &&
                !locked &&
                settingsStore.pushEnabled &&
                settingsStore.notificationsEnabled
            ) {
                try {
                    // Due snoozes return in each round, as in the timed check.
                    runCatching { SnoozeProcessor.processDue(secureStore, settingsStore) }
                    val (validity, maxUid) = withContext(Dispatchers.IO) { watcher.inboxState() }
                    when (
                        val decision = IdleLogic.decide(
                            settingsStore.lastSeenInboxUidValidity,
                            settingsStore.lastSeenInboxUid,
                            validity,
                            maxUid,
                        )
                    ) {
                        is IdleLogic.Decision.Rebaseline -> {
                            settingsStore.lastSeenInboxUidValidity = decision.validity
                            settingsStore.lastSeenInboxUid = decision.maxUid
                        }
                        is IdleLogic.Decision.NewMail -> {
                            // The baseline is stored before the summaries are fetched. If that
                            // fetch throws, the catch below runs with the new baseline already
                            // kept.
                            settingsStore.lastSeenInboxUidValidity = validity
                            settingsStore.lastSeenInboxUid = decision.maxUid
                            val summaries = withContext(Dispatchers.IO) { fetchNewSummaries(watcher, decision) }
                            if (summaries.isNotEmpty()) {
                                onNewMailArrived(summaries)
                                loadFolders()
                            }
                        }
                        IdleLogic.Decision.Nothing -> Unit
                    }
                    // Reset only after a full successful round, so the limit of two counts
                    // consecutive failures only.
                    failures = 0
                    withContext(Dispatchers.IO) { watcher.idleOnce() }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failures++
                    delay(IdleLogic.backoffMs(failures))
                    // A sign-out during the wait ends the session before it logs in again.
                    if (failures >= 2 || account?.address != acct.address) return
                    // A reconnect that throws here escapes the inner catch. It reaches the outer
                    // one, which waits 15 s and closes the watcher.
                    withContext(Dispatchers.IO) { watcher.connect(acct.address, acct.password) }
                }
            }
        } catch (e: CancellationException) {
            // Same reason as the inner rethrow: cancellation must not trigger the 15 s wait.
            throw e
        } catch (e: Exception) {
            delay(15_000L)
        } finally {
            // Clear the shared field only if it still points at this watcher. Close this one
            // either way.
            if (activeWatcher === watcher) activeWatcher = null
            watcher.close()
        }
    }

    // ---- Crash reports ----

    fun crashReport(): String? = crashCapture?.pendingReport()

    fun crashReportShared() {
        crashCapture?.onShared()
    }

    fun clearCrashReport() {
        crashCapture?.clear()
    }

    // ---- Updates ----

    /** The update check's latest answer; null until one arrives. */
    var updateResult by mutableStateOf<UpdateCheck.Result?>(null)
        private set
    var updateChecking by mutableStateOf(false)
        private set

    private var autoUpdateChecked = false

    /** Check for a newer release. The automatic check runs once per session;
     * a manual check may run again whenever none is in flight. */
    fun checkForUpdates(manual: Boolean) {
        // Only one check runs at a time, whether manual or automatic.
        if (updateChecking) return
        if (!manual && autoUpdateChecked) return
        // A manual check also sets this flag, so no automatic check follows it in the same
        // session.
        autoUpdateChecked = true
        updateChecking = true
        scope.launch {
            updateResult = withContext(Dispatchers.IO) { UpdateCheck.fetch(updateVersionCode) }
            updateChecking = false
        }
    }

    /** The signature for mail sent from [fromFolder]: the shared signature
     * for the shared identity, the personal one otherwise. */
    fun signatureFor(fromFolder: String): String {
        val acct = account ?: return ""
        // Compared case-insensitively against the shared identity's address. Any other identity
        // gets the personal signature.
        return if (MailRules.identityForFolder(fromFolder, acct.address).equals(MailRules.SHARED_ADDRESS, ignoreCase = true)) {
            settingsStore.signatureShared
        } else {
            settingsStore.signaturePersonal
        }
    }

    companion object {
        /** Map a mail failure to a plain-language message, looking through the
         * whole cause chain. */
        fun friendlyError(e: Throwable): String {
            // A null message counts as blank, so it falls through to the generic text.
            val msg = e.message ?: ""
            // Collects the exception and every cause, ending at the first null cause.
            val chain = generateSequence<Throwable>(e) { it.cause }.toList()
            val chainText = chain.joinToString("\n") { it.message ?: "" }
            // Order matters. Certificate errors are tested before SSLException, so a certificate
            // failure wrapped in one still gets the certificate message. Likewise
            // UnknownHostException is tested before the general connect case.
            return when {
                chainText.contains("AUTHENTICATIONFAILED", ignoreCase = true) ||
                    chainText.contains("Invalid credentials", ignoreCase = true) ||
                    chainText.contains("authentication failed", ignoreCase = true) ->
                    "The mail server refused that address or password. Check both and try again."
                chainText.contains("pinning failure", ignoreCase = true) ||
                    chain.any { it is CertificateException } ->
                    "The mail server's security certificate does not match the expected Example Mail anchors. Nothing was sent. This needs attention before mail can be trusted."
                chain.any { it is UnknownHostException } ->
                    "The mail server could not be reached (no connection, or the server name did not resolve)."
                chain.any { it is ConnectException } ||
                    chainText.contains("Couldn't connect to host", ignoreCase = true) ||
                    chainText.contains("Connection refused", ignoreCase = true) ->
                    "The mail server could not be reached. Check your connection and try again."
                chain.any { it is SocketTimeoutException } ->
                    "The mail server took too long to answer. Try again in a moment."
                chain.any { it is SSLException } ->
                    "A secure connection to the mail server could not be established. Nothing was sent. Try again in a moment."
                // Only the outermost message is used here, not the chain text.
                msg.isNotBlank() -> msg
                else -> "Something went wrong talking to the mail server. Try again."
            }
        }
    }
}
