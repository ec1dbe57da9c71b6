package net.alvorix.mailapp.data.mail

import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * The "Snooze until…" experience: pure, Android-free logic for snoozing a conversation out of the
 * inbox until a later time.
 *
 * The snooze set (message id, where it came from, and when to return) is persisted as a JSON array
 * via [encode]/[decode]. [due] selects which snoozes are ready to wake.
 *
 * [returnTimeMs] maps the user's quick choices to a wall-clock time in the device's zone, using
 * injected "now" + zone so it's deterministic under test.
 */
object SnoozeLogic {
    /** A message currently snoozed: hidden until [returnAtMs], then restored. */
    data class Record(
        val messageId: String,
        /** The folder the message came from. */
        val originFolder: String,
        val returnAtMs: Long,
        val subject: String = "",
    )

    /**
     * The quick snooze choices, resolved by [returnTimeMs] in the given zone:
     *  - "Later today": 8:00 PM today if it is still ahead of now, otherwise 8:00 AM tomorrow.
     *  - "Tomorrow": 8:00 AM tomorrow.
     *  - "Next week": 8:00 AM on the next Monday after today.
     */
    enum class Choice { LATER_TODAY, TOMORROW, NEXT_WEEK }

    /** Morning hour-of-day: 8:00 AM. */
    const val MORNING_HOUR = 8

    /** "Later today" hour: 8:00 PM. */
    const val LATER_TODAY_HOUR = 20

    fun returnTimeMs(choice: Choice, nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
        // Converting to the zone makes "today" and the 8 AM / 8 PM targets wall-clock times there,
        // not UTC.
        val now = Instant.ofEpochMilli(nowMs).atZone(zone)
        val today = now.toLocalDate()
        val target = when (choice) {
            Choice.LATER_TODAY -> {
                val sameDayEvening = today.atTime(LATER_TODAY_HOUR, 0).atZone(zone)
                // The comparison is strict, so at exactly 20:00 the snooze moves to 8 AM tomorrow.
                if (sameDayEvening.isAfter(now)) sameDayEvening else today.plusDays(1).atTime(MORNING_HOUR, 0).atZone(zone)
            }
            // With java.time, a local time that falls in a daylight-saving gap is shifted later by
            // the gap length.
            Choice.TOMORROW -> today.plusDays(1).atTime(MORNING_HOUR, 0).atZone(zone)
            Choice.NEXT_WEEK -> {
                // Searching starts from tomorrow, so a Monday yields the Monday seven days later.
                // A Sunday yields the next day. The search always ends within seven steps.
                val monday = generateSequence(today.plusDays(1)) { it.plusDays(1) }
                    .first { it.dayOfWeek == DayOfWeek.MONDAY }
                monday.atTime(MORNING_HOUR, 0).atZone(zone)
            }
        }
        // The result is UTC epoch milliseconds, the same unit as Record.returnAtMs and due().
        return target.toInstant().toEpochMilli()
    }

    /** The snoozes whose return time has arrived ([returnAtMs] at or before [nowMs]) and can be woken. */
    fun due(records: List<Record>, nowMs: Long): List<Record> =
        records.filter { it.returnAtMs <= nowMs }

    /** Replace any existing snooze for the message with [record] (re-snoozing extends/moves it). */
    fun upsert(records: List<Record>, record: Record): List<Record> =
        records.filterNot { it.messageId == record.messageId } + record

    /** Drop a snooze for [messageId]. */
    fun remove(records: List<Record>, messageId: String): List<Record> =
        records.filterNot { it.messageId == messageId }

    /** Serialize the snooze set as a JSON array for persistence. */
    fun encode(records: List<Record>): String = buildJsonArray {
        // These keys must match those read in decode(). Renaming one makes older stored entries
        // drop out.
        records.forEach { r ->
            add(
                buildJsonObject {
                    put("id", r.messageId)
                    put("from", r.originFolder)
                    put("at", r.returnAtMs)
                    put("subject", r.subject)
                },
            )
        }
    }.toString()

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Rebuild the snooze set from persisted [text]. Tolerant by design: a null/blank string yields
     * empty, entries that aren't objects or lack a required field are skipped, and anything that
     * fails to parse yields empty rather than throwing.
     */
    fun decode(text: String?): List<Record> {
        if (text.isNullOrBlank()) return emptyList()
        return runCatching {
            // A top-level value that is not an array throws inside runCatching and yields an empty
            // list. Any other exception raised while reading entries also empties the whole
            // result.
            json.parseToJsonElement(text).jsonArray.mapNotNull { element ->
                val entry = element as? JsonObject ?: return@mapNotNull null
                // A missing or blank id skips the entry, because upsert() and remove() key on it.
                val id = entry["id"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
                    ?: return@mapNotNull null
                val from = entry["from"]?.jsonPrimitive?.content ?: return@mapNotNull null
                val at = entry["at"]?.jsonPrimitive?.long ?: return@mapNotNull null
                // Subject is optional and defaults to empty.
                val subject = entry["subject"]?.jsonPrimitive?.content ?: ""
                Record(id, from, at, subject)
            }
        }.getOrDefault(emptyList())
    }
}
