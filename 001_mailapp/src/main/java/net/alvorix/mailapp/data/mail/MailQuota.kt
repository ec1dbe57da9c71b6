/*
 * Immutable pair of a used amount and its limit, both as Long values.
 */
package net.alvorix.mailapp.data.mail

data class MailQuota(
    val usedKb: Long,
    val limitKb: Long,
)
