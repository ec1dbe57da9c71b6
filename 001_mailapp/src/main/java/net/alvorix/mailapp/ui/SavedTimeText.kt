package net.alvorix.mailapp.ui

import androidx.compose.runtime.Composable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The "saved at" caption for a draft — the time alone for today, date
 * and time otherwise; empty when nothing has been saved yet.
 */
@Composable
fun savedAtLabel(savedAtMs: Long): String {
    // Zero or negative means never saved, which gives an empty caption.
    if (savedAtMs <= 0L) return ""
    val saved = Calendar.getInstance().apply { timeInMillis = savedAtMs }
    val now = Calendar.getInstance()
    val time = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(savedAtMs))
    // Both year and day-of-year must match, or the same date a year ago would count as today.
    val today =
        saved.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
            saved.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    return if (today) {
        stringResource(Res.string.compose_saved_at_time, time)
    } else {
        // The date has no year, so a draft from an earlier year shows only its month and day.
        val date = SimpleDateFormat("MMM d", Locale.getDefault()).format(Date(savedAtMs))
        stringResource(Res.string.compose_saved_at_date, date, time)
    }
}
