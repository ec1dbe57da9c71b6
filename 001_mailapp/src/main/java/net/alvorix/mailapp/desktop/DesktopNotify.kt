package net.alvorix.mailapp.desktop

import androidx.compose.ui.window.Notification
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.data.mail.NewMailNotice
import net.alvorix.mailapp.ui.R
import net.alvorix.mailapp.ui.resolveString

/** Tray notifications for newly arrived mail, posted through [DesktopTray]. */
object DesktopNotify {
    fun newMail(summaries: List<MailSummary>) {
        val tray = DesktopTray.state ?: return
        val notices = NewMailNotice.notices(
            summaries,
            NewMailNotice.Templates({ n -> resolveString(R.string.notif_new_many, n) }, { from -> resolveString(R.string.notif_from_others, from) }),
        )
        // The tray takes a notice only while it waits for one, so each notice goes out on a later
        // turn of the UI thread, after the tray has shown the one before.
        MainScope().launch {
            notices.forEach {
                // A blank sender or subject reads as "New mail" / "(no subject)".
                tray.sendNotification(
                    Notification(it.title.ifBlank { resolveString(R.string.notif_fallback_title) }, it.body.ifBlank { resolveString(R.string.notif_no_subject) }, Notification.Type.Info),
                )
                yield()
            }
        }
    }
}
