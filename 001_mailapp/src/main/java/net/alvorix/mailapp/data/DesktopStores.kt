@file:JvmName("DesktopStoresFile")

package net.alvorix.mailapp.data

import java.io.File

/**
 * Restrict a file to owner-only read/write permissions. Failures are
 * swallowed (this is best-effort).
 */
internal fun lockDown(f: File) {
    runCatching {
        // Access is first revoked for everyone and then granted back to the owner only.
        f.setReadable(false, false)
        f.setWritable(false, false)
        f.setReadable(true, true)
        f.setWritable(true, true)
    }
}
