package net.alvorix.mailapp.ui

import androidx.compose.runtime.mutableStateOf
import net.alvorix.mailapp.data.DesktopKv

/**
 * The user's "reduce motion" preference. The state is backed by `DesktopKv` (`pref` reads it
 * synchronously at init), and [set] flips both this and the stored value.
 */
internal object MotionPrefs {
    /**
     * Only a stored "1" enables it. A missing or any other value reads as off.
     */
    private val enabledState = mutableStateOf(DesktopKv.pref("reduce_motion") == "1")

    @JvmStatic
    val enabled: Boolean
        get() = enabledState.value

    fun set(enabled: Boolean) {
        enabledState.value = enabled
        // This must write exactly "1" or "0" to match the init check.
        DesktopKv.setPref("reduce_motion", if (enabled) "1" else "0")
    }
}
