package net.alvorix.mailapp.data.mail

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Search history, newest first, persisted as a JSON array of strings.
 */
object RecentSearches {
    /** How many queries are kept. */
    const val MAX = 10

    /** [query] moved to the front; blank queries are ignored and a repeat (ignoring case) replaces the older one. */
    fun add(list: List<String>, query: String): List<String> {
        val q = query.trim()
        if (q.isEmpty()) return list
        return (listOf(q) + list.filterNot { it.equals(q, ignoreCase = true) }).take(MAX)
    }

    fun encode(list: List<String>): String = JsonArray(list.map { JsonPrimitive(it) }).toString()

    /** Tolerant: blank or unreadable text gives an empty history. */
    fun decode(text: String): List<String> {
        if (text.isBlank()) return emptyList()
        return runCatching {
            Json.parseToJsonElement(text).jsonArray.mapNotNull { it.jsonPrimitive.content.takeIf { s -> s.isNotBlank() } }
        }.getOrDefault(emptyList())
    }
}
