package net.alvorix.mailapp.desktop

import net.alvorix.mailapp.data.CrashCapture

/** Crash capture installed by the desktop entry point. */
object DesktopCrash {
    /**
     * Set once in main before the default handler is installed, and null until then.
     */
    @JvmStatic
    var capture: CrashCapture? = null
}
