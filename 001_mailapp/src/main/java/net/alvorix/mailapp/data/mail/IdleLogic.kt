package net.alvorix.mailapp.data.mail

/**
 * Pure decision logic for the IMAP IDLE worker, kept free of any Android or
 * mail session so it can be unit-tested in isolation.
 *
 * A change is reported as new mail only when the `UIDVALIDITY` value matches
 * the current baseline AND the max UID has grown; a changed `UIDVALIDITY` (or
 * a missing baseline) resets the baseline instead.
 */
object IdleLogic {
    sealed interface Decision {
        /** IMAP UIDs above [fromUidExclusive] up to and including [maxUid] are new. */
        data class NewMail(val fromUidExclusive: Long, val maxUid: Long) : Decision

        /** Reset the ongoing baseline to this [validity]/[maxUid] pair. */
        data class Rebaseline(val validity: Long, val maxUid: Long) : Decision

        /** Established baseline is still current — nothing to notify or reset. */
        data object Nothing : Decision
    }

    /**
     * Compares a freshly-observed `UIDVALIDITY`/max-UID pair against the
     * current baseline (pass a negative [baselineValidity] when no baseline
     * has been established yet).
     */
    @JvmStatic
    fun decide(
        baselineValidity: Long,
        baselineMaxUid: Long,
        validity: Long,
        maxUid: Long,
    ): Decision {
        // UIDs are only comparable under the same UIDVALIDITY. After a change, a grown maxUid is
        // rebaselined and not reported as new mail.
        if (baselineValidity < 0 || baselineValidity != validity) {
            return Decision.Rebaseline(validity, maxUid)
        }
        // An equal or smaller maxUid, as after deletions, yields Nothing and leaves the baseline
        // where it was.
        return if (maxUid > baselineMaxUid) Decision.NewMail(baselineMaxUid, maxUid) else Decision.Nothing
    }

    /**
     * Watching is gated on a configured account plus both the real-time push
     * setting and the new-message-notification permission.
     */
    @JvmStatic
    fun shouldRun(hasAccount: Boolean, pushEnabled: Boolean, notificationsEnabled: Boolean): Boolean =
        hasAccount && pushEnabled && notificationsEnabled

    /**
     * Exponentially backs off (capped) when a (re)connection attempt fails
     * repeatedly, instead of hammering the IMAP server.
     */
    @JvmStatic
    fun backoffMs(consecutiveFailures: Int): Long {
        // The clamp keeps the shift small, and a negative count behaves like zero.
        val exponent = consecutiveFailures.coerceIn(0, 10)
        // 0 failures gives 5000 ms, 1 gives 10000, and 4 gives 80000. At 5 the raw 160000 is
        // capped to 120000.
        return minOf(5_000L shl exponent, 120_000L)
    }
}
