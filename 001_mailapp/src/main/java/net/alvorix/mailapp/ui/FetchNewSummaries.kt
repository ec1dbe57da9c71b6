package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.mail.IdleLogic
import net.alvorix.mailapp.data.mail.IdleWatcher
import net.alvorix.mailapp.data.mail.MailSummary

/** Fetch summaries for a new-mail decision, at most 25. */
internal fun fetchNewSummaries(watcher: IdleWatcher, decision: IdleLogic.Decision): List<MailSummary> =
    watcher.fetchNewSummaries((decision as IdleLogic.Decision.NewMail).fromUidExclusive, decision.maxUid, 25)
