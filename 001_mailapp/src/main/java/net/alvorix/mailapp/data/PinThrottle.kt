package net.alvorix.mailapp.data

/**
 * Local-brute-force resistance for the PIN gate.
 *
 * Lockout = base × 2^level, capped at [MAX_LOCKOUT_MS]
 * (30 s → 60 s → 2 min → 4 min → 8 min → 15 min).
 * While `now < lockoutUntilMs` an attempt is locked out. A successful verify
 * resets everything. This object is the pure, clock-injected decision logic
 * so it is unit-testable.
 */
object PinThrottle {

    data class State(
        val failCount: Int = 0,
        val lockoutLevel: Int = 0,
        val lockoutUntilMs: Long = 0L,
    )

    private const val BASE_LOCKOUT_MS = 30_000L

    /** Upper bound for a single lockout: 15 minutes. */
    private const val MAX_LOCKOUT_MS = 15 * 60 * 1_000L

    /** Milliseconds left on the lockout at [nowMs]; 0 when an attempt may run. */
    @JvmStatic
    fun retryAfterMs(state: State, nowMs: Long): Long =
        maxOf(0L, state.lockoutUntilMs - nowMs)

    /**
     * True exactly when nowMs < lockoutUntilMs. The default State is never locked for a
     * non-negative clock.
     */
    fun isLocked(state: State, nowMs: Long): Boolean = retryAfterMs(state, nowMs) > 0L

    /** A correct PIN fully resets the throttle. */
    @JvmStatic
    fun onSuccess(state: State): State = State()

    /** base × 2^level, capped; negative levels count as 0. */
    @JvmStatic
    fun lockoutDurationMs(level: Int): Long {
        var duration = BASE_LOCKOUT_MS
        for (i in 0 until level.coerceAtLeast(0)) {
            // Clamping at every step keeps the Long from overflowing for large levels. For
            // example, level 4 gives 480000 ms, and level 5 gives 960000 ms, which is capped to
            // 900000 ms.
            duration = minOf(duration shl 1, MAX_LOCKOUT_MS)
        }
        return duration
    }
}
