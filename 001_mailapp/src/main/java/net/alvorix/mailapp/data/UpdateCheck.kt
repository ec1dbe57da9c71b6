package net.alvorix.mailapp.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Desktop update check. Reads the public versions feed and reports whether a
 * newer build of the mail app exists. It only *notifies*; nothing is
 * downloaded or installed here.
 */
object UpdateCheck {

    private const val FEED_URL = "https://updates.example/api/versions.json"
    private const val MAIL_PACKAGE = "net.alvorix.mailapp"

    sealed interface Result {
        /** Server has a newer build; carries its notes and products page. */
        data class Available(
            val versionName: String?,
            val notes: String?,
            val productsPage: String?,
        ) : Result

        /** Feed entry exists for this app but isn't newer than what's running. */
        data object Current : Result

        /** Feed unparsable, entry missing/incomplete/foreign, or own version unknown. */
        data object NoSignal : Result

        /** Fetching the feed failed; carries the error message. */
        data class Failed(val reason: String) : Result
    }

    /**
     * Parsed view of the mail app's feed entry. Callers only ever see [Result].
     */
    private data class FeedEntry(
        val versionName: String?,
        val versionCode: Long?,
        val notes: String?,
        val date: String?,
        val productsPage: String?,
    )

    /**
     * Parse the feed JSON into our entry, or null if it isn't a well-formed
     * feed carrying the mail app's entry. Pure (no I/O).
     */
    private fun parseFeed(jsonText: String): FeedEntry? {
        /**
         * Any parse error or a non-object root gives null instead of throwing, so a malformed feed
         * becomes NoSignal, not Failed.
         */
        val root = runCatching { Json.parseToJsonElement(jsonText).jsonObject }.getOrNull() ?: return null
        val apps = root["apps"] as? JsonObject ?: return null
        val entry = apps["mail"] as? JsonObject ?: return null

        // If the feed names a package, it must be ours; a missing package is accepted.
        val pkg = entry["package"]?.jsonPrimitive?.content
        if (pkg != null && pkg != MAIL_PACKAGE) return null

        /**
         * productsPage is read from the feed root, shared by every app; the other fields come from
         * the mail entry.
         */
        return FeedEntry(
            versionName = entry["versionName"]?.jsonPrimitive?.content,
            versionCode = entry["versionCode"]?.jsonPrimitive?.longOrNull,
            notes = entry["notes"]?.jsonPrimitive?.content,
            date = entry["date"]?.jsonPrimitive?.content,
            productsPage = root["productsPage"]?.jsonPrimitive?.content,
        )
    }

    /**
     * Fetch the feed and decide. [myVersionCode] is the running build's
     * numeric version code. Blocking — call from a background thread.
     * Network errors surface as [Result.Failed], unusable feeds as [Result.NoSignal].
     */
    fun fetch(myVersionCode: Long?): Result {
        val body = try {
            // The system property net.alvorix.mailapp.updateFeedUrl, when set, replaces the feed URL.
            val conn = URL(System.getProperty("net.alvorix.mailapp.updateFeedUrl") ?: FEED_URL).openConnection() as HttpURLConnection
            // In milliseconds: 10 s to connect, 15 s for each read.
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Accept", "application/json")
            // For HTTP error statuses (400 and up), inputStream throws IOException, so those
            // responses also end up as Failed.
            conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } catch (e: Exception) {
            // The message may be null; the class name, such as "SocketTimeoutException", is the
            // fallback.
            return Result.Failed(e.message ?: e.javaClass.simpleName)
        }

        val entry = parseFeed(body) ?: return Result.NoSignal
        // A versionCode that is missing or not an integer (such as "1.2") gives null and so
        // NoSignal.
        val latest = entry.versionCode ?: return Result.NoSignal
        val current = myVersionCode ?: return Result.NoSignal

        // Only versionCode is compared, and strictly: feed 42 with running 42, or feed 41 with
        // running 42, gives Current. versionName is only passed on.
        return if (latest > current)
            Result.Available(entry.versionName, entry.notes, entry.productsPage)
        else Result.Current
    }
}
