package net.alvorix.mailapp.mailserver

import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import net.alvorix.mailapp.config.CertificatePins
import net.alvorix.mailapp.data.AccountRepository
import net.alvorix.mailapp.data.DesktopSecureStore
import net.alvorix.mailapp.data.MailAccount
import net.alvorix.mailapp.data.mail.MailService
import net.alvorix.mailapp.data.mail.MailSummary
import net.alvorix.mailapp.data.mail.MailTls
import net.alvorix.mailapp.data.mail.SearchFilter

/**
 * The local mail server of stubs/mailserver (start.sh must have run; it writes run/env.sh), as the
 * program reaches it: the test CA trusted through the standard javax.net.ssl options and its key
 * pinned through net.alvorix.mailapp.extraSpkiPins, both set before CertificatePins is first read.
 */
object LocalMailServer {
    private val env: Map<String, String> = File(
        System.getenv("MAILSERVER_RUN_DIR") ?: "stubs/mailserver/run", "env.sh",
    ).also { check(it.isFile) { "No $it: run stubs/mailserver/start.sh first." } }
        .readLines().mapNotNull { Regex("""^(\w+)="?(.*?)"?$""").find(it) }
        .associate { it.groupValues[1] to it.groupValues[2] }

    val host = env.getValue("MAILSERVER_HOST")
    val imapPort = env.getValue("MAILSERVER_IMAPS_PORT").toInt()
    val smtpPort = env.getValue("MAILSERVER_SUBMISSION_PORT").toInt()
    val ALICE = env.getValue("MAILSERVER_USER1")
    val ALICE_PASS = env.getValue("MAILSERVER_PASS1")
    val BOB = env.getValue("MAILSERVER_USER2")
    val BOB_PASS = env.getValue("MAILSERVER_PASS2")

    init {
        fun default(key: String, value: String) {
            if (System.getProperty(key).isNullOrEmpty()) System.setProperty(key, value)
        }
        default("javax.net.ssl.trustStore", env.getValue("MAILSERVER_TRUSTSTORE"))
        default("javax.net.ssl.trustStorePassword", env.getValue("MAILSERVER_TRUSTSTORE_PASSWORD"))
        default("javax.net.ssl.trustStoreType", env.getValue("MAILSERVER_TRUSTSTORE_TYPE"))
        default("net.alvorix.mailapp.extraSpkiPins", env.getValue("MAILSERVER_PIN"))
        check(env.getValue("MAILSERVER_PIN") in CertificatePins.MAIL_PINS) {
            "MAIL_PINS lacks the server's pin (read too early, or another pin given): pass the pin of run/env.sh to the test JVM."
        }
        // The program's stores write under XDG_CONFIG_HOME, else ~/.config: keep a bare run out of the real one.
        if (System.getenv("XDG_CONFIG_HOME").isNullOrBlank()) {
            System.setProperty("user.home", Files.createTempDirectory("mailserver-home").toString())
        }
    }

    /** Signs in as the program does (host and ports in the advanced fields) and returns the account. */
    fun signIn(address: String, password: String): MailAccount = runBlocking {
        AccountRepository(DesktopSecureStore()).signIn(host, imapPort, smtpPort, address, password)
    }

    val alice: MailAccount by lazy { signIn(ALICE, ALICE_PASS) }
    val bob: MailAccount by lazy { signIn(BOB, BOB_PASS) }

    fun token() = "t" + UUID.randomUUID().toString().replace("-", "").take(10)

    fun message(subject: String, body: String = "Hello from the test.", from: String = BOB, to: String = ALICE) =
        MimeMessage(Session.getInstance(Properties())).apply {
            setFrom(InternetAddress(from))
            setRecipient(Message.RecipientType.TO, InternetAddress(to))
            setSubject(subject)
            setText(body)
        }

    /** APPENDs [message] to [folder] of [account] (creating the folder), with [flags] set. */
    fun append(account: MailAccount, folder: String, message: MimeMessage, vararg flags: Flags.Flag) =
        append(account, folder, listOf(message), *flags)

    /** APPENDs [messages] in one go, so they arrive together. */
    fun append(account: MailAccount, folder: String, messages: List<MimeMessage>, vararg flags: Flags.Flag) {
        val session = Session.getInstance(
            Properties().apply {
                put("mail.imap.ssl.enable", "true")
                put("mail.imap.ssl.socketFactory", MailTls.socketFactory(account.config))
                put("mail.imap.ssl.checkserveridentity", "true")
            },
        )
        session.getStore("imap").use { store ->
            store.connect(host, imapPort, account.address, account.password)
            val target = store.getFolder(folder)
            if (!target.exists()) target.create(Folder.HOLDS_MESSAGES)
            messages.forEach { message ->
                message.saveChanges()
                flags.forEach { message.setFlag(it, true) }
            }
            target.appendMessages(messages.toTypedArray())
        }
    }

    /** Messages of [folder] matching [token], through the program's search. */
    suspend fun MailService.find(account: MailAccount, folder: String, token: String): List<MailSummary> =
        search(account.address, account.password, folder, token, filter = SearchFilter.ALL)

    /** Waits (up to 20 s) until mail matching [token] has been delivered to [folder]. */
    suspend fun MailService.awaitMail(account: MailAccount, folder: String, token: String): List<MailSummary> {
        repeat(100) {
            find(account, folder, token).let { if (it.isNotEmpty()) return it }
            delay(200)
        }
        error("No mail matching $token arrived in ${account.address}'s $folder.")
    }
}
