package net.alvorix.mailapp.ui

import kotlin.math.ceil

/**
 * Pure functions for the undo-send (delayed-send) flow, free of UI and platform dependencies.
 */
object UndoSendLogic {
    /** Whole seconds left before the undo window closes, rounded up; zero once it has passed. */
    @JvmStatic
    fun remainingSeconds(totalSeconds: Int, elapsedMs: Long): Int {
        // 1000L keeps the multiplication in Long, avoiding Int overflow.
        val remainingMs = totalSeconds * 1000L - elapsedMs
        if (remainingMs <= 0) return 0
        // Rounds up, so 2001 ms left gives 3.
        return ceil(remainingMs / 1000.0).toInt()
    }
}
