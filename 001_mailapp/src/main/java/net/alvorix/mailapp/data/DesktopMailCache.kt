/*
 * Keeps folder trees, message summaries, single messages and a correspondents list as encrypted
 * files for each account, plus a JSON manifest recording each entry's kind, size, save time and
 * last access. Every save and load goes through write and read, which derive the file name from
 * the bound account key, so bindAccount must come first. write deletes the files CachePolicy plans
 * to evict, seals the payload with the key from cipherKey and rewrites the manifest. read decrypts
 * and refreshes the access time, and every manifest update goes through a temporary file that is
 * then moved over manifest.json.
 */
package net.alvorix.mailapp.data

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import net.alvorix.mailapp.data.cache.CacheJson
import net.alvorix.mailapp.data.cache.CachePolicy
import net.alvorix.mailapp.data.mail.AddressBook
import net.alvorix.mailapp.data.mail.MailFolder
import net.alvorix.mailapp.data.mail.MailMessage
import net.alvorix.mailapp.data.mail.MailSummary

/**
 * Desktop-Mail-Cache nach den Regeln aus [CachePolicy], verschlüsselt im
 * Ruhezustand mit AES/GCM; der Schlüssel liegt in `cache.key` im Cache-Verzeichnis.
 */
class DesktopMailCache private constructor(private val dir: File) : MailCacheApi {

    constructor() : this(File(DesktopKv.configDir(), "mailcache").also { it.mkdirs() })

    private val keyFile = File(dir, "cache.key")
    /**
     * Null until bindAccount; while null, key() yields null, so writes are dropped and read
     * returns null.
     */
    private var accountKey: String? = null

    override fun bindAccount(address: String) {
        accountKey = CachePolicy.accountKey(address)
    }

    override fun saveFolders(folders: List<MailFolder>) =
        write(CachePolicy.Kind.FOLDERS, "tree", CacheJson.foldersToJson(folders))

    override fun loadFolders(): List<MailFolder>? =
        CacheJson.foldersFromJson(read(CachePolicy.Kind.FOLDERS, "tree"))

    override fun saveSummaries(folderName: String, summaries: List<MailSummary>) =
        write(CachePolicy.Kind.SUMMARIES, "list|$folderName", CacheJson.summariesToJson(summaries))

    override fun loadSummaries(folderName: String): List<MailSummary>? =
        CacheJson.summariesFromJson(read(CachePolicy.Kind.SUMMARIES, "list|$folderName"))

    override fun saveMessage(folderName: String, message: MailMessage) {
        // A message without HTML counts its HTML as zero length, so only bodyText is weighed
        // against the limit.
        val html = message.htmlBody ?: ""
        // Nachrichten über 8 MiB Textumfang werden nicht gecacht
        if (html.length + message.bodyText.length > CachePolicy.MAX_BODY_BYTES) return
        write(CachePolicy.Kind.MESSAGE, "msg|$folderName|${message.uid}", CacheJson.messageToJson(message))
    }

    override fun loadMessage(folderName: String, uid: Long): MailMessage? =
        CacheJson.messageFromJson(read(CachePolicy.Kind.MESSAGE, "msg|$folderName|$uid"))

    override fun saveCorrespondents(entries: List<AddressBook.Entry>) =
        write(CachePolicy.Kind.OTHER, "correspondents", CacheJson.correspondentsToJson(entries))

    override fun loadCorrespondents(): List<AddressBook.Entry> =
        CacheJson.correspondentsFromJson(read(CachePolicy.Kind.OTHER, "correspondents"))

    /**
     * Gives 0 when no account is bound or the manifest has no entry for this name.
     */
    override fun savedAtMs(kind: CachePolicy.Kind, name: String): Long =
        key(kind, name)?.let { manifest()[it]?.savedAtMs } ?: 0L

    override fun totalSizeBytes(): Long = manifest().values.sumOf { it.sizeBytes }

    override fun clearAccount() {
        val acct = accountKey ?: return
        // Matches entries by the account-key prefix: it deletes their data files first, then
        // rereads the manifest and keeps only the other accounts' entries.
        manifest().values.filter { it.key.startsWith(acct) }.forEach { fileFor(it.key).delete() }
        rewriteManifest(manifest().filterKeys { !it.startsWith(acct) })
    }

    override fun clearAll() {
        // Only the bound account's entries are removed; after unbinding, nothing is cached until
        // bindAccount is called again.
        clearAccount()
        accountKey = null
    }

    // ── interna ───────────────────────────────────────────────────────────

    private fun key(kind: CachePolicy.Kind, name: String): String? =
        accountKey?.let { CachePolicy.fileKey(it, kind, name) }

    private fun fileFor(key: String): File = File(dir, "$key.bin")

    private fun manifestFile(): File = File(dir, "manifest.json")

    /**
     * On first use this creates 32 random bytes, an AES-256 key, stored as Base64 in cache.key.
     * The file is reread on every call, so replacing it makes older entries fail to decrypt, and
     * read then discards them.
     */
    private fun cipherKey(): SecretKeySpec {
        dir.mkdirs()
        if (!keyFile.exists()) {
            val raw = ByteArray(32).also { SecureRandom().nextBytes(it) }
            keyFile.writeText(Base64.getEncoder().encodeToString(raw))
            lockDown(keyFile)
        }
        val raw = Base64.getDecoder().decode(keyFile.readText().trim())
        return SecretKeySpec(raw, "AES")
    }

    @Synchronized
    private fun write(kind: CachePolicy.Kind, name: String, payload: String) {
        val key = key(kind, name) ?: return
        val bytes = payload.toByteArray()
        // The policy check uses the UTF-8 byte count of the JSON.
        if (!CachePolicy.shouldCache(bytes.size.toLong())) return
        try {
            val manifest = manifest()
            // The entry being overwritten is left out, so its old size isn't counted against the
            // new payload.
            val existing = manifest.values
                .filterNot { it.key == key }
                .map { CachePolicy.EntryInfo(it.key, it.kind, it.sizeBytes, it.lastAccessMs) }
            val evict = CachePolicy.evictionPlan(existing, bytes.size.toLong()).toSet()
            evict.forEach { fileFor(it).delete() }
            val updated = manifest.filterKeys { it != key && it !in evict }.toMutableMap()

            fileFor(key).let { if (it.exists()) it.delete() }
            // Dateiformat: 12 Byte IV, danach Chiffretext mit GCM-Tag
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, cipherKey(), GCMParameterSpec(128, iv))
            val cipherText = cipher.doFinal(bytes)
            // Example: a 100-byte payload becomes 12 + 100 + 16 = 128 bytes on disk, since the
            // 128-bit tag follows the ciphertext.
            fileFor(key).writeBytes(iv + cipherText)

            val now = System.currentTimeMillis()
            // sizeBytes is the plaintext size, so totalSizeBytes leaves out the IV and tag
            // overhead.
            updated[key] = CachePolicy.ManifestEntry(key, kind, bytes.size.toLong(), savedAtMs = now, lastAccessMs = now)
            rewriteManifest(updated)
        } catch (e: Exception) {
        }
    }

    @Synchronized
    private fun read(kind: CachePolicy.Kind, name: String): String? {
        val key = key(kind, name) ?: return null
        val file = fileFor(key)
        if (!file.exists()) return null
        val plain = try {
            val sealed = file.readBytes()
            // A file shorter than 12 bytes throws here and, like a wrong key or a failed tag
            // check, ends in the catch below.
            val iv = sealed.copyOfRange(0, 12)
            val cipherText = sealed.copyOfRange(12, sealed.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, cipherKey(), GCMParameterSpec(128, iv))
            cipher.doFinal(cipherText).toString(Charsets.UTF_8)
        } catch (e: Exception) {
            // unlesbare Einträge werden verworfen
            runCatching { file.delete() }
            return null
        }
        // lastAccessMs is refreshed only after a successful decrypt, and it feeds later eviction
        // plans; keys missing from the manifest are not added.
        val updated = manifest().toMutableMap()
        updated[key]?.let {
            updated[key] = it.copy(lastAccessMs = System.currentTimeMillis())
            rewriteManifest(updated)
        }
        return plain
    }

    /**
     * A missing file gives an empty map; a failed read passes null to manifestFromJson.
     */
    @Synchronized
    private fun manifest(): Map<String, CachePolicy.ManifestEntry> =
        manifestFile().takeIf { it.exists() }?.let { CacheJson.manifestFromJson(runCatching { it.readText() }.getOrNull()) }
            ?: emptyMap()

    @Synchronized
    private fun rewriteManifest(entries: Map<String, CachePolicy.ManifestEntry>) {
        try {
            // If writing fails partway, only the temporary file is damaged and the previous
            // manifest.json stays in place.
            val tmp = File(dir, "manifest.json.tmp")
            tmp.writeText(CacheJson.manifestToJson(entries))
            Files.move(tmp.toPath(), manifestFile().toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Exception) {
        }
    }
}
