package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.UpdateCheck

/** Fetch the update check; any failure becomes a Failed result carrying its message. */
internal fun fetchUpdateCheck(model: MailViewModel): UpdateCheck.Result =
    runCatching { UpdateCheck.fetch(model.updateVersionCode) }
        .getOrElse { UpdateCheck.Result.Failed(it.message ?: "check failed") }
