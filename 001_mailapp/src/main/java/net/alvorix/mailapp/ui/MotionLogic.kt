package net.alvorix.mailapp.ui

import kotlin.math.PI
import kotlin.math.sin

/**
 * Pure (Compose-free) math behind the motion.
 */
internal object MotionLogic {

    /**
     * Entrance stagger: the first ten rows are delayed by 70 ms per index. Rows from index 10 on
     * get -1 (no stagger); negative indices get 0.
     */
    @JvmStatic
    fun staggerDelayMs(index: Int): Long =
        if (index < 0) 0L else if (index < 10) index * 70L else -1L

    /**
     * Damped horizontal shake offset (caller scales to dp): a sine over three half-periods with
     * an amplitude of 8 that decays linearly to 0. [fraction] of 0f and 1f both return 0.
     */
    @JvmStatic
    fun shakeOffsetDp(fraction: Float): Float {
        val p = fraction.coerceIn(0f, 1f).toDouble()
        // Linear decay from full amplitude at p=0 to nothing at p=1.
        val decay = 1.0 - p
        // At p=0.5, sin(1.5π) = -1 and decay is 0.5, so the offset is -4.
        return (8.0 * sin(p * PI * 3.0) * decay).toFloat()
    }

    /**
     * The tick animation runs in two phases over its normalized time: the circle draws in over
     * the first 60%, then the check mark strokes in over the last 40%. Each helper returns that
     * phase's 0..1 fraction.
     */
    @JvmStatic
    fun tickCircleFraction(progress: Float): Float {
        val p = progress.coerceIn(0f, 1f)
        // Progress 0.3 gives 0.5. The fraction reaches 1 at 0.6 and holds there.
        return (p / 0.6f).coerceAtMost(1f)
    }

    @JvmStatic
    fun tickMarkFraction(progress: Float): Float {
        val p = progress.coerceIn(0f, 1f)
        // Below 0.6 the raw value goes negative and is clamped to 0. Progress 0.8 gives 0.5.
        return ((p - 0.6f) / 0.4f).coerceIn(0f, 1f)
    }
}
