/*
 * Converts the cache's mail data (folder lists, folder summaries, one read message, correspondent
 * entries and the cache manifest) to and from JSON text. Each writer builds a tree with
 * buildJsonArray or buildJsonObject and stringifies it. The matching reader parses with the shared
 * json instance, reads fields through the private stringField, longField, intField and
 * booleanField helpers, and fills in defaults for missing or mistyped values. Readers wrap parsing
 * in runCatching, so malformed text becomes null for folders, summaries and messages, and an empty
 * collection for correspondents and the manifest. Nullable strings are written as "" and read back
 * as null when blank.
 */
package net.alvorix.mailapp.data.cache

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import net.alvorix.mailapp.data.cache.CachePolicy.Kind
import net.alvorix.mailapp.data.cache.CachePolicy.ManifestEntry
import net.alvorix.mailapp.data.mail.AddressBook
import net.alvorix.mailapp.data.mail.MailAttachment
import net.alvorix.mailapp.data.mail.MailFolder
import net.alvorix.mailapp.data.mail.MailMessage
import net.alvorix.mailapp.data.mail.MailSummary

/**
 * Hand-rolled JSON (de)serialisers for the cache. Serialisation is field-by-field, defaulted, tolerant of
 * unknown/extra keys and corrupt input (it returns null/empty rather than throwing — a bad cache entry is simply
 * treated as a miss).
 */
object CacheJson {

    /**
     * Shared parser for every reader in this object; writers build their trees directly and do not
     * use it.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // ---- folders

    @JvmStatic
    fun foldersToJson(folders: List<MailFolder>): String = buildJsonArray {
        for (f in folders) add(buildJsonObject {
            put("name", f.name)
            put("unread", f.unreadCount)
            put("shared", f.shared)
            // Attributes are stored as a JSON array of strings and read back into a set, so
            // duplicate attributes collapse to one.
            put("attrs", buildJsonArray { for (a in f.attributes) add(JsonPrimitive(a)) })
        })
    }.toString()

    /**
     * Blank or null text and any parse failure give null, while "[]" gives an empty list, so a
     * caller can tell "nothing cached" from a cached empty folder list.
     */
    fun foldersFromJson(text: String?): List<MailFolder>? {
        if (text.isNullOrBlank()) return null
        return runCatching {
            // An entry that isn't an object makes jsonObject throw, and runCatching turns that
            // into null for the whole list.
            json.parseToJsonElement(text).jsonArray.map { el ->
                val o = el.jsonObject
                // The return null for a missing name leaves foldersFromJson itself, because map
                // and runCatching are inline. One nameless folder therefore gives null for the
                // whole call rather than skipping that folder.
                MailFolder(
                    name = o.stringField("name") ?: return null,
                    unreadCount = o.intField("unread") ?: 0,
                    shared = o.booleanField("shared") ?: false,
                    attributes = (o["attrs"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }?.toSet() ?: emptySet()
                )
            }
        }.getOrNull()
    }

    // ---- folder summaries

    @JvmStatic
    fun summariesToJson(summaries: List<MailSummary>): String = buildJsonArray {
        for (s in summaries) add(buildJsonObject {
            put("uid", s.uid)
            put("subject", s.subject)
            put("from", s.from)
            put("to", s.to)
            put("date", s.dateText)
            put("unread", s.unread)
            put("snippet", s.snippet)
            put("starred", s.starred)
            put("att", s.hasAttachments)
            put("folder", s.folderName)
            // Null ids are stored as empty strings, and summariesFromJson maps blank values back
            // to null.
            put("mid", s.messageId ?: "")
            put("irt", s.inReplyTo ?: "")
            put("refs", s.references ?: "")
        })
    }.toString()

    fun summariesFromJson(text: String?): List<MailSummary>? {
        if (text.isNullOrBlank()) return null
        return runCatching {
            // Unlike folders, bad entries are skipped one by one with mapNotNull. For example,
            // [{"uid":5},{"subject":"x"}] yields a single summary with uid 5 and subject "(no
            // subject)", because the second entry has no uid.
            json.parseToJsonElement(text).jsonArray.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                MailSummary(
                    uid = o.longField("uid") ?: return@mapNotNull null,
                    subject = o.stringField("subject") ?: "(no subject)",
                    from = o.stringField("from") ?: "",
                    to = o.stringField("to") ?: "",
                    dateText = o.stringField("date") ?: "",
                    unread = o.booleanField("unread") ?: false,
                    snippet = o.stringField("snippet") ?: "",
                    starred = o.booleanField("starred") ?: false,
                    hasAttachments = o.booleanField("att") ?: false,
                    folderName = o.stringField("folder") ?: "",
                    messageId = o.stringField("mid")?.ifBlank { null },
                    inReplyTo = o.stringField("irt")?.ifBlank { null },
                    references = o.stringField("refs")?.ifBlank { null }
                )
            }
        }.getOrNull()
    }

    // ---- one read message

    @JvmStatic
    fun messageToJson(m: MailMessage): String = buildJsonObject {
        put("uid", m.uid)
        put("subject", m.subject)
        put("from", m.from)
        put("to", m.to)
        put("cc", m.cc)
        put("date", m.dateText)
        put("body", m.bodyText)
        // A missing html body is written as "", and any blank html reads back as null, so a
        // whitespace-only html body is not kept.
        put("html", m.htmlBody ?: "")
        put("unread", m.unread)
        put("starred", m.starred)
        put("mid", m.messageId ?: "")
        put("refs", m.references ?: "")
        put("atts", buildJsonArray {
            for (a in m.attachments) add(buildJsonObject {
                // partIndex is read back through stringField, so it round-trips as text.
                put("idx", a.partIndex)
                put("name", a.fileName)
                put("mime", a.mimeType)
                put("size", a.sizeBytes)
            })
        })
    }.toString()

    /**
     * A missing or non-numeric uid makes the whole message null. Attachments without idx are
     * dropped one by one, and a missing size reads as -1.
     */
    fun messageFromJson(text: String?): MailMessage? {
        if (text.isNullOrBlank()) return null
        return runCatching {
            val o = json.parseToJsonElement(text).jsonObject
            MailMessage(
                uid = o.longField("uid") ?: return null,
                subject = o.stringField("subject") ?: "(no subject)",
                from = o.stringField("from") ?: "",
                to = o.stringField("to") ?: "",
                cc = o.stringField("cc") ?: "",
                dateText = o.stringField("date") ?: "",
                bodyText = o.stringField("body") ?: "",
                htmlBody = o.stringField("html")?.ifBlank { null },
                unread = o.booleanField("unread") ?: false,
                starred = o.booleanField("starred") ?: false,
                attachments = (o["atts"] as? JsonArray)?.mapNotNull { el ->
                    val a = el as? JsonObject ?: return@mapNotNull null
                    MailAttachment(
                        partIndex = a.stringField("idx") ?: return@mapNotNull null,
                        fileName = a.stringField("name") ?: "attachment",
                        mimeType = a.stringField("mime") ?: "application/octet-stream",
                        sizeBytes = a.longField("size") ?: -1
                    )
                } ?: emptyList(),
                messageId = o.stringField("mid")?.ifBlank { null },
                references = o.stringField("refs")?.ifBlank { null }
            )
        }.getOrNull()
    }

    // ---- correspondents

    @JvmStatic
    fun correspondentsToJson(entries: List<AddressBook.Entry>): String = buildJsonArray {
        for (e in entries) add(buildJsonObject {
            put("address", e.address)
            put("display", e.display)
            put("count", e.count)
        })
    }.toString()

    /**
     * Returns an empty list, never null, for blank text, a parse failure or no usable entries. An
     * entry is dropped when its address or display is missing.
     */
    fun correspondentsFromJson(text: String?): List<AddressBook.Entry> {
        if (text.isNullOrBlank()) return emptyList()
        return runCatching {
            json.parseToJsonElement(text).jsonArray.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                AddressBook.Entry(
                    address = o.stringField("address") ?: return@mapNotNull null,
                    display = o.stringField("display") ?: return@mapNotNull null,
                    count = o.intField("count") ?: 0
                )
            }
        }.getOrDefault(emptyList())
    }

    // ---- manifest

    /** The whole manifest: `{ "<key>": {"kind":"<kind name>","size":N,"saved":ms,"at":ms}, … }`. */
    @JvmStatic
    fun manifestToJson(entries: Map<String, ManifestEntry>): String = buildJsonObject {
        for ((key, e) in entries) put(key, buildJsonObject {
            put("kind", e.kind.name)
            put("size", e.sizeBytes)
            put("saved", e.savedAtMs)
            put("at", e.lastAccessMs)
        })
    }.toString()

    /**
     * A missing or unrecognised kind, including "", makes valueOf throw and maps to Kind.OTHER.
     * savedAtMs falls back to the "at" value, so an entry written without "saved" takes its last
     * access time.
     */
    fun manifestFromJson(text: String?): Map<String, ManifestEntry> {
        if (text.isNullOrBlank()) return emptyMap()
        return runCatching {
            // The top level must be an object keyed by cache key; otherwise jsonObject throws and
            // the result is an empty map.
            json.parseToJsonElement(text).jsonObject.entries.mapNotNull { (key, el) ->
                val o = el as? JsonObject ?: return@mapNotNull null
                key to ManifestEntry(
                    key = key,
                    kind = runCatching { Kind.valueOf(o.stringField("kind") ?: "") }.getOrElse { Kind.OTHER },
                    sizeBytes = o.longField("size") ?: 0,
                    savedAtMs = o.longField("saved") ?: o.longField("at") ?: 0,
                    lastAccessMs = o.longField("at") ?: 0
                )
            }.toMap()
        }.getOrDefault(emptyMap())
    }

    /**
     * Any primitive yields its text, so a value stored as a number is still read as a string,
     * while an array or object yields null.
     */
    private fun JsonObject.stringField(name: String): String? = (this[name] as? JsonPrimitive)?.content

    /**
     * Non-primitive values, and primitives whose content doesn't parse as a long, give null
     * instead of throwing.
     */
    private fun JsonObject.longField(name: String): Long? =
        (this[name] as? JsonPrimitive)?.let { runCatching { it.long }.getOrNull() }

    /**
     * Narrowing with toInt wraps values outside the Int range; for example 2147483648 becomes
     * -2147483648.
     */
    private fun JsonObject.intField(name: String): Int? = longField(name)?.toInt()

    /**
     * As with longField, a value that isn't a primitive boolean gives null, and callers then apply
     * their own default.
     */
    private fun JsonObject.booleanField(name: String): Boolean? =
        (this[name] as? JsonPrimitive)?.let { runCatching { it.boolean }.getOrNull() }
}
