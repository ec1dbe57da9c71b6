package net.alvorix.mailapp.data

import net.alvorix.mailapp.config.MailConfig

/** A connected account: the address, its password and the resolved mail config. */
data class MailAccount(val address: String, val password: String, val config: MailConfig)
