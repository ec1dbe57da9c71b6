package net.alvorix.mailapp.data

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.PointerByReference

/**
 * Windows DPAPI via JNA: wraps data under the current user's DPAPI key. No extra entropy is
 * passed, and CRYPTPROTECT_UI_FORBIDDEN is set so Windows never prompts.
 */
internal object WinDpapi {
    /**
     * Mirrors the Win32 DATA_BLOB struct. getFieldOrder must match its native layout: size first,
     * then pointer.
     */
    class DataBlob : Structure() {
        @JvmField var cbData: Int = 0
        @JvmField var pbData: Pointer? = null

        override fun getFieldOrder(): List<String> = listOf("cbData", "pbData")
    }

    private interface Crypt32 : Library {
        fun CryptProtectData(
            dataIn: DataBlob,
            dataDescr: String?,
            optionalEntropy: Pointer?,
            reserved: Pointer?,
            promptStruct: Pointer?,
            flags: Int,
            dataOut: DataBlob,
        ): Boolean

        /**
         * dataDescr is passed as null, so the stored description is not returned.
         */
        fun CryptUnprotectData(
            dataIn: DataBlob,
            dataDescr: PointerByReference?,
            optionalEntropy: Pointer?,
            reserved: Pointer?,
            promptStruct: Pointer?,
            flags: Int,
            dataOut: DataBlob,
        ): Boolean
    }

    private interface Kernel32 : Library {
        fun LocalFree(mem: Pointer?): Pointer?
    }

    /**
     * Loaded lazily, so on systems without these libraries the failure surfaces at first call,
     * inside the caller's try.
     */
    private val crypt32: Crypt32 by lazy { Native.load("crypt32", Crypt32::class.java) }
    private val kernel32: Kernel32 by lazy { Native.load("kernel32", Kernel32::class.java) }

    private const val CRYPTPROTECT_UI_FORBIDDEN = 0x1

    private fun blobOf(bytes: ByteArray): DataBlob {
        val mem = Memory(bytes.size.toLong())
        mem.write(0, bytes, 0, bytes.size)
        // write() copies the Kotlin fields into native memory before the struct is handed to
        // Windows.
        return DataBlob().also { it.cbData = bytes.size; it.pbData = mem; it.write() }
    }

    private fun readAndFree(blob: DataBlob): ByteArray {
        // Windows allocates the output buffer. It is copied out first, then released with
        // LocalFree.
        val out = blob.pbData!!.getByteArray(0, blob.cbData)
        kernel32.LocalFree(blob.pbData)
        return out
    }

    /** Wraps [plain] under the current user's DPAPI key. Throws on any native failure. */
    fun protect(plain: ByteArray): ByteArray {
        val out = DataBlob()
        if (!crypt32.CryptProtectData(blobOf(plain), null, null, null, null, CRYPTPROTECT_UI_FORBIDDEN, out)) {
            error("CryptProtectData failed")
        }
        // read() pulls the size and pointer Windows filled in back into the Kotlin fields.
        out.read()
        return readAndFree(out)
    }

    /** Reverses [protect]. Throws if the data cannot be unprotected by this user. */
    fun unprotect(data: ByteArray): ByteArray {
        val out = DataBlob()
        if (!crypt32.CryptUnprotectData(blobOf(data), null, null, null, null, CRYPTPROTECT_UI_FORBIDDEN, out)) {
            error("CryptUnprotectData failed")
        }
        out.read()
        return readAndFree(out)
    }

    /** Full round-trip self-test; only a thrown-free `true` is taken to mean DPAPI is usable. */
    fun probe(): Boolean = try {
        // Any fixed bytes work here; only the round trip's equality matters.
        val sample = "sentinel-mail-dpapi-probe".toByteArray(Charsets.UTF_8)
        unprotect(protect(sample)).contentEquals(sample)
    } catch (t: Throwable) {
        // Report why the probe failed.
        System.err.println("Sentinel Mail: Windows secure storage probe failed (${t.javaClass.simpleName}: ${t.message})")
        false
    }
}
