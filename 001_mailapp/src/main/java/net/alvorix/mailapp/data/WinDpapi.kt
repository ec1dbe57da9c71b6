package net.alvorix.mailapp.data

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.PointerByReference

/**
 * Windows DPAPI shim (JNA). The bytes returned by [protect] are ciphertext
 * bound to the *current user's* Windows account.
 *
 * Calls CryptProtectData/CryptUnprotectData with raw Pointer args, reads the
 * DATA_BLOB out through [Structure], then LocalFree()s what the API allocated.
 */
internal object WinDpapi {
    /**
     * Lazy, so the native libraries load on first use; where they can't load, that first call
     * fails, not object initialisation.
     */
    private val kernel32: Kernel32 by lazy { Native.load("kernel32", Kernel32::class.java) }
    private val crypt32: Crypt32 by lazy { Native.load("crypt32", Crypt32::class.java) }

    class DataBlob : Structure() {
        @JvmField var cbData: Int = 0
        @JvmField var pbData: Pointer? = null

        /**
         * The order must match the Win32 DATA_BLOB layout: the DWORD length, then the byte
         * pointer.
         */
        override fun getFieldOrder(): List<String> = listOf("cbData", "pbData")
    }

    private interface Kernel32 : Library {
        fun LocalFree(mem: Pointer?): Pointer?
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

    /**
     * Makes the call fail instead of showing a prompt.
     */
    private const val CRYPTPROTECT_UI_FORBIDDEN = 0x00000001

    private fun blobOf(bytes: ByteArray): DataBlob {
        val b = DataBlob()
        // JNA owns this input buffer; only API-allocated output goes to LocalFree.
        val mem = Memory(bytes.size.toLong())
        mem.write(0, bytes, 0, bytes.size)
        b.cbData = bytes.size
        b.pbData = mem
        // Copies the Kotlin fields into native struct memory before the call reads them.
        b.write()
        return b
    }

    private fun readAndFree(blob: DataBlob): ByteArray {
        // Copy the bytes out before LocalFree releases the buffer the API allocated.
        val out = blob.pbData!!.getByteArray(0, blob.cbData)
        kernel32.LocalFree(blob.pbData)
        return out
    }

    /** Encrypt [plain] under the current user's DPAPI logon credential. Throws on failure. */
    fun protect(plain: ByteArray): ByteArray {
        val out = DataBlob()
        check(
            crypt32.CryptProtectData(
                blobOf(plain), null, null, null, null, CRYPTPROTECT_UI_FORBIDDEN, out,
            ),
        ) { "CryptProtectData failed" }
        // Pulls the API-filled cbData and pbData back into the fields; without it, pbData stays
        // null and readAndFree throws.
        out.read()
        return readAndFree(out)
    }

    /** Decrypt [data] wrapped by [protect] for the same Windows account. Throws on failure. */
    fun unprotect(data: ByteArray): ByteArray {
        val out = DataBlob()
        check(
            crypt32.CryptUnprotectData(
                blobOf(data), null, null, null, null, CRYPTPROTECT_UI_FORBIDDEN, out,
            ),
        ) { "CryptUnprotectData failed" }
        out.read()
        return readAndFree(out)
    }
}
