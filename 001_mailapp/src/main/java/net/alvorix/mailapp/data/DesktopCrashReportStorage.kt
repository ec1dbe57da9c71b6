/*
 * Stores one crash report as plain text in a single file, and provides two static helpers.
 * lockDown limits a file's permissions to its owner, and EncryptedFileBackend uses it.
 * savedAtLabel is a Compose helper that turns a save timestamp into a localized label.
 */
package net.alvorix.mailapp.data

import androidx.compose.runtime.Composable
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import net.alvorix.mailapp.ui.R
import net.alvorix.mailapp.ui.stringResource

/** File-backed crash report storage. */
class DesktopCrashReportStorage(private val file: File) : CrashReportStorage {
    override fun write(text: String) {
        // Creates any missing parent directories first, so the first write to a new location does
        // not fail.
        file.parentFile?.mkdirs()
        file.writeText(text)
    }
    /**
     * Returns null when the path is missing or is a directory, so callers get null rather than an
     * exception.
     */
    override fun read(): String? = if (file.isFile) file.readText() else null
    override fun clear() { file.delete() }

    companion object {
        /** Restricts [f] to owner-only read/write. Best-effort. */
        @JvmStatic
        internal fun lockDown(f: File) {
            // Clears read and write for everyone, then grants them back to the owner only. Any
            // failure from the permission calls is swallowed.
            runCatching {
                f.setReadable(false, false)
                f.setWritable(false, false)
                f.setReadable(true, true)
                f.setWritable(true, true)
            }
        }

        /** Label for a save time: just the time if it was today, otherwise
         *  the date and the time. */
        @JvmStatic
        @Composable
        fun savedAtLabel(savedAtMs: Long): String {
            // A zero or negative time means nothing was saved, so the label is empty.
            if (savedAtMs <= 0L) return ""
            val then = Calendar.getInstance().apply { timeInMillis = savedAtMs }
            val now = Calendar.getInstance()
            val time = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(savedAtMs))
            // Counts as today only when both the calendar year and the day of year match in the
            // default time zone. For example, 11:50 PM yesterday shows the date as well.
            return if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
            )
                // "today at <time>" label
                stringResource(R.string.saved_time_today, time)
            else {
                val date = SimpleDateFormat("MMM d", Locale.getDefault()).format(Date(savedAtMs))
                // "<date> at <time>" label
                stringResource(R.string.saved_time_date, date, time)
            }
        }
    }
}
