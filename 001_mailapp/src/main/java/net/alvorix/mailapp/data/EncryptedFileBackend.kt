package net.alvorix.mailapp.data

import java.io.File
import java.io.IOException
import java.io.StringReader
import java.io.StringWriter
import java.security.SecureRandom
import java.util.Base64
import java.util.LinkedHashMap
import java.util.Properties
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypted-file key-value backend. The whole map is stored as a properties
 * file, AES-256-GCM encrypted to `store.enc`; the key lives base64-encoded
 * in `store.key`. With [useDpapi] the encrypted blob (IV + ciphertext) is
 * additionally sealed with Windows DPAPI.
 */
internal class EncryptedFileBackend(
    private val dir: File,
    private val useDpapi: Boolean
) : KVBackend {
    private val dataFile = File(dir, "store.enc")
    private val keyFile = File(dir, "store.key")

    private fun key(): SecretKeySpec {
        dir.mkdirs()
        if (!keyFile.exists()) {
            // 32 random bytes make an AES-256 key. If store.key is lost, a new key is made and the
            // old store.enc no longer decrypts, so it reads as empty.
            val raw = ByteArray(32).also { SecureRandom().nextBytes(it) }
            keyFile.writeText(Base64.getEncoder().encodeToString(raw))
            DesktopCrashReportStorage.lockDown(keyFile)
        }
        return SecretKeySpec(Base64.getDecoder().decode(keyFile.readText().trim()), "AES")
    }

    @Synchronized
    private fun loadMap(): MutableMap<String, String> {
        if (!dataFile.exists()) return LinkedHashMap()
        return try {
            val raw = Base64.getDecoder().decode(dataFile.readText().trim())
            val plain = if (useDpapi) WinDpapi.unprotect(raw) else raw
            // Layout: 12-byte IV followed by the GCM ciphertext.
            val iv = plain.copyOfRange(0, 12)
            val ct = plain.copyOfRange(12, plain.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag is checked in doFinal, so a tampered or wrong-key file throws and
            // lands in the catch below.
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
            val text = String(cipher.doFinal(ct), Charsets.UTF_8)
            val props = Properties().apply { load(StringReader(text)) }
            LinkedHashMap<String, String>().apply {
                props.stringPropertyNames().forEach { put(it, props.getProperty(it)) }
            }
        } catch (e: IOException) {
            // A failed read or DPAPI unwrap is passed on, so the next put cannot overwrite the
            // stored entries with an empty map.
            throw e
        } catch (e: IllegalStateException) {
            throw e
        } catch (e: Throwable) {
            // A file that no longer decrypts starts fresh; the next put saves a map holding only
            // that one key.
            LinkedHashMap() // corrupt or unreadable — start fresh
        }
    }

    @Synchronized
    private fun saveMap(map: Map<String, String>) {
        dir.mkdirs()
        // A fresh random IV on every save. GCM must never reuse an IV with the same key.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        val text = Properties().apply { map.forEach { (k, v) -> setProperty(k, v) } }
            .let {
                val w = StringWriter()
                it.store(w, null)
                w.toString()
            }
        val ct = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        val out = iv + ct
        // Write to a temp file first, then move it over the data file.
        val tmp = File(dir, "store.enc.tmp")
        tmp.writeText(Base64.getEncoder().encodeToString(if (useDpapi) WinDpapi.protect(out) else out))
        DesktopCrashReportStorage.lockDown(tmp)
        if (!tmp.renameTo(dataFile)) {
            dataFile.writeText(tmp.readText())
            tmp.delete()
        }
    }

    /**
     * Every read decrypts and parses the whole file.
     */
    override fun get(key: String): String? = loadMap()[key]

    /**
     * Read-modify-write of the whole map. Each call re-encrypts everything.
     */
    @Synchronized
    override fun put(key: String, value: String) {
        val m = loadMap()
        m[key] = value
        saveMap(m)
    }

    @Synchronized
    override fun remove(key: String) {
        val m = loadMap()
        // Nothing is written when the key was absent.
        if (m.remove(key) != null) saveMap(m)
    }
}
