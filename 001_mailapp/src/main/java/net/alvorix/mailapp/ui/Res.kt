package net.alvorix.mailapp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import java.util.Locale
import net.alvorix.mailapp.desktop.DesktopStrings

/** The same ids as [R], under the name some screens use. */
object Res {
    val string = R.string
    val drawable = R.drawable
}

/** Text [id] from [DesktopStrings]: Spanish when the default locale is Spanish, English otherwise. */
@Composable
fun stringResource(id: Int, vararg formatArgs: Any): String = resolveString(id, *formatArgs)

/** The same lookup outside composition (tray notices). An id Spanish lacks falls back to English. */
fun resolveString(id: Int, vararg formatArgs: Any): String {
    val table = if (Locale.getDefault().language == "es") DesktopStrings.ES else DesktopStrings.EN
    val text = table[id] ?: DesktopStrings.EN[id] ?: ""
    return if (formatArgs.isEmpty()) text else String.format(text, *formatArgs)
}

/** The placeholder image behind a drawable id, read from the program's resources. */
@Composable
fun painterResource(id: Int): Painter = remember(id) {
    val file = if (id == R.drawable.mail_mark) "/mail_mark.png" else "/sentinel_logo.png"
    BitmapPainter(decodeImageBitmap(Res::class.java.getResourceAsStream(file)!!.use { it.readBytes() })!!)
}
