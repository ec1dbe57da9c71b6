package net.alvorix.mailapp.data

import java.io.File
import java.io.IOException
import java.io.StringReader
import java.io.StringWriter
import java.util.Base64
import java.util.Properties
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.security.SecureRandom
import net.alvorix.mailapp.data.mail.lockDown

/**
 * Encrypted-file [KVBackend]: an AES-GCM encrypted properties file. When [useDpapi] is set, the
 * encrypted blob is additionally wrapped with the current user's DPAPI via [WinDpapi]. If that
 * fails, it falls back to the plain encrypted file and reports this via
 * [DesktopKv.noteOsKeyStorageInactive].
 */
internal class EncryptedFileBackend(private val dir: File, private val useDpapi: Boolean) : KVBackend {
    private val dataFile = File(dir, "store.enc")
    private val keyFile = File(dir, "store.key")
    // Set once DPAPI wrapping fails, so native code isn't tried again.
    @Volatile private var dpapiBroken = false

    /**
     * A random 256-bit key is created on first use and stored beside the data file. Without
     * store.key, an existing store.enc cannot be decrypted and reads as empty.
     */
    private fun key(): SecretKeySpec {
        dir.mkdirs()
        if (!keyFile.exists()) {
            val raw = ByteArray(32)
            SecureRandom().nextBytes(raw)
            keyFile.writeText(Base64.getEncoder().encodeToString(raw))
            lockDown(keyFile)
        }
        return SecretKeySpec(Base64.getDecoder().decode(keyFile.readText().trim()), "AES")
    }

    /** Wraps [plain] with DPAPI when available; otherwise returns it unchanged (plain bytes). */
    private fun protect(plain: ByteArray): ByteArray {
        // Once DPAPI has failed, later saves write the encrypted blob without the DPAPI wrap.
        if (!useDpapi || dpapiBroken) return plain
        return try { WinDpapi.protect(plain) } catch (t: Throwable) {
            dpapiBroken = true
            DesktopKv.noteOsKeyStorageInactive()
            System.err.println(
                "Sentinel Mail: Windows secure storage could not be used (${t.javaClass.simpleName}); " +
                    "falling back to the encrypted file store."
            )
            plain
        }
    }

    /** Reverses [protect] on read: DPAPI-unprotect when enabled, else (or on failure) pass through. */
    private fun unprotect(data: ByteArray): ByteArray {
        if (!useDpapi || dpapiBroken) return data
        // On failure the bytes pass through unchanged, so a file saved without the DPAPI wrap
        // still decrypts.
        return try { WinDpapi.unprotect(data) } catch (t: Throwable) { data }
    }

    @Synchronized
    private fun loadMap(): MutableMap<String, String> {
        // A missing, corrupt or undecryptable file reads as an empty map. A following put then
        // rewrites the file holding only that entry. A failed read is passed on instead, so that
        // put cannot overwrite the stored entries.
        if (!dataFile.exists()) return mutableMapOf()
        return try {
            val wrapped = Base64.getDecoder().decode(dataFile.readText().trim())
            val blob = unprotect(wrapped)
            // Blob layout is a 12-byte GCM IV followed by the ciphertext with its 128-bit tag.
            val iv = blob.copyOfRange(0, 12)
            val ct = blob.copyOfRange(12, blob.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
            val props = Properties()
            props.load(StringReader(String(cipher.doFinal(ct), Charsets.UTF_8)))
            mutableMapOf<String, String>().also { m -> for (k in props.stringPropertyNames()) m[k] = props.getProperty(k) }
        } catch (e: IOException) {
            throw e
        } catch (t: Throwable) {
            mutableMapOf()
        }
    }

    @Synchronized
    private fun saveMap(m: Map<String, String>) {
        try {
            dir.mkdirs()
            // GCM needs a fresh IV for every encryption under the same key, so one is drawn per
            // save.
            val iv = ByteArray(12)
            SecureRandom().nextBytes(iv)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
            val props = Properties()
            for ((k, v) in m) props.setProperty(k, v)
            val sw = StringWriter()
            props.store(sw, null)
            val ct = cipher.doFinal(sw.toString().toByteArray(Charsets.UTF_8))
            val tmp = File(dir, "store.enc.tmp")
            // Stored as Base64 of IV||ciphertext. Written to .tmp first and renamed over store.enc;
            // if the rename fails, the contents are copied over instead. Failures are logged.
            tmp.writeText(Base64.getEncoder().encodeToString(protect(iv + ct)))
            lockDown(tmp)
            // renameTo can fail when store.enc already exists, notably on Windows.
            if (!tmp.renameTo(dataFile)) {
                dataFile.writeText(tmp.readText())
                tmp.delete()
            }
        } catch (t: Throwable) {
            System.err.println("Sentinel Mail: could not save stored data (${t.javaClass.simpleName}: ${t.message})")
        }
    }

    override fun get(key: String): String? = loadMap()[key]
    /**
     * Every put decrypts the whole file, changes one entry, then re-encrypts and rewrites all of
     * it.
     */
    @Synchronized
    override fun put(key: String, value: String) { val m = loadMap(); m[key] = value; saveMap(m) }
    /**
     * The file is only rewritten when the key was actually present.
     */
    @Synchronized
    override fun remove(key: String) { val m = loadMap(); if (m.remove(key) != null) saveMap(m) }
}
