package net.alvorix.mailapp.desktop

import androidx.compose.ui.window.Notification
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.data.mail.NewMailNotice
import net.alvorix.mailapp.ui.resolveString

/** Tray notifications for newly arrived mail, posted through [DesktopTray]. */
object DesktopNotify {
    fun newMail(summaries: List<MailSummary>) {
        val tray = DesktopTray.state ?: return
        NewMailNotice.notices(
            summaries,
            NewMailNotice.Templates({ n -> resolveString(254, n) }, { from -> resolveString(257, from) }),
        ).forEach {
            // A blank sender or subject reads as "New mail" / "(no subject)".
            tray.sendNotification(
                Notification(it.title.ifBlank { resolveString(258) }, it.body.ifBlank { resolveString(259) }, Notification.Type.Info),
            )
        }
    }
}
