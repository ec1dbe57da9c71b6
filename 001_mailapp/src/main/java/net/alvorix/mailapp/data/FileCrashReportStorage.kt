/*
 * Keeps one crash report as a file's whole text; each write replaces the previous one.
 */
package net.alvorix.mailapp.data

import java.io.File

/** [CrashReportStorage] backed by a single file. */
class FileCrashReportStorage(private val file: File) : CrashReportStorage {
    override fun write(text: String) {
        // Creates missing parent directories so writeText can create the file on a fresh path.
        file.parentFile?.mkdirs()
        file.writeText(text)
    }

    /**
     * Returns null when nothing is at the path or the path is a directory.
     */
    override fun read(): String? = if (file.isFile) file.readText() else null

    override fun clear() {
        file.delete()
    }
}
