package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalWindowInfo
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

/** Desktop side of the calls the screens make to the platform. */

/** The program's version, as Main, the crash report and About give it. */
fun appVersionName(): String = "1.1.1"

fun appVersionCode(): Long = 3L

/** Away this long (window not focused), the app locks again when app lock is on. */
private const val LOCK_AFTER_AWAY_MS = 5 * 60_000L

/** Starts the new-mail checker, and locks again after about five minutes away. */
@Composable
fun PlatformLifecycleEffects(viewModel: MailViewModel) {
    LaunchedEffect(viewModel) { viewModel.startRunningChecker() }
    val focused = LocalWindowInfo.current.isWindowFocused
    val awaySince = remember { mutableStateOf(0L) }
    LaunchedEffect(focused) {
        if (!focused) awaySince.value = System.currentTimeMillis()
        else if (awaySince.value > 0L && System.currentTimeMillis() - awaySince.value >= LOCK_AFTER_AWAY_MS) viewModel.lockNow()
    }
}

@Composable
fun rememberReducedMotion(): Boolean = MotionPrefs.enabled

/** Opens a file dialog for one or more files and hands them over as attachments. */
@Composable
fun rememberFilePicker(
    onPicked: (List<PickedAttachment>) -> Unit,
    onReadError: (String) -> Unit,
): () -> Unit {
    val picked by rememberUpdatedState(onPicked)
    val readError by rememberUpdatedState(onReadError)
    val title = stringResource(R.string.compose_attach_file)
    return remember(title) {
        {
            val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
            dialog.isMultipleMode = true
            dialog.isVisible = true
            val files = dialog.files.toList()
            if (files.isNotEmpty()) {
                try {
                    picked(files.map {
                        PickedAttachment(it.name, Files.probeContentType(it.toPath()) ?: "application/octet-stream", it.readBytes())
                    })
                } catch (e: Exception) {
                    readError(e.message ?: e.javaClass.simpleName)
                }
            }
        }
    }
}

/** No camera on desktop. */
@Composable
fun rememberCameraAttach(onCaptured: (ByteArray) -> Unit): (() -> Unit)? = null

fun platformHasCamera(): Boolean = false

/** Writes the attachment to a temporary file and opens it in the system's app for it. */
@Composable
fun rememberExternalFileOpener(): (fileName: String, mimeType: String, bytes: ByteArray) -> Unit = remember {
    { fileName, _, bytes ->
        val dir = Files.createTempDirectory("sentinel-mail").toFile()
        val file = File(dir, File(fileName).name.ifBlank { "attachment" })
        file.writeBytes(bytes)
        file.deleteOnExit()
        dir.deleteOnExit()
        Desktop.getDesktop().open(file)
    }
}

/** Asks where to save [suggestedName]; the result is a writer for that file, or null when cancelled. */
@Composable
fun rememberAttachmentSaveLauncher(onResult: (((ByteArray) -> Unit)?) -> Unit): (String) -> Unit {
    val result by rememberUpdatedState(onResult)
    val title = stringResource(R.string.attachment_save)
    return remember(title) {
        { suggestedName ->
            val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE)
            dialog.file = suggestedName
            dialog.isVisible = true
            val dir = dialog.directory
            val name = dialog.file
            result(if (dir != null && name != null) { bytes: ByteArray -> File(dir, name).writeBytes(bytes) } else null)
        }
    }
}

/** No haptics on desktop. */
@Composable
fun rememberPrimaryHaptic(): () -> Unit = remember { {} }

@Composable
fun rememberHapticTick(): () -> Unit = remember { {} }

/** Nothing to schedule: the running checker reads the interval on every pass. */
@Composable
fun rememberCheckScheduler(): () -> Unit = remember { {} }

/** No biometrics on desktop. Without a PIN the lock opens with a plain Unlock button. */
@Composable
fun PlatformBiometricButton(viewModel: MailViewModel, hasPin: Boolean, onFailure: (String) -> Unit) {
    if (!hasPin) {
        OutlinedButton(onClick = { viewModel.unlock() }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.lock_unlock))
        }
    }
}

/** No biometrics to enroll on desktop: a requested enrollment is done at once. */
@Composable
fun PlatformBiometricEnroll(requested: Boolean, onDone: () -> Unit) {
    LaunchedEffect(requested) { if (requested) onDone() }
}

fun decodeImageBitmap(bytes: ByteArray): ImageBitmap? =
    runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()

/** A remote image, fetched off the main thread; null when it cannot be fetched or decoded. */
suspend fun fetchImage(src: String): ImageBitmap? = withContext(Dispatchers.IO) {
    runCatching { URI(src).toURL().openStream().use { it.readBytes() } }.getOrNull()?.let(::decodeImageBitmap)
}
