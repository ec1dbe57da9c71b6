/*
 * Builds a fixed dark Material 3 theme from one private palette: the colors feed a dark color
 * scheme, and SentinelTheme installs that scheme with the shape set and type scale through
 * MaterialTheme. Composables inside SentinelTheme read these values from MaterialTheme. Screens
 * can also read the public colors directly, by their constant names or the lower-case aliases.
 * sentinelGlass draws straight from the palette, so it looks the same inside or outside the theme.
 */
package net.alvorix.mailapp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Colors marked private are reachable only through the scheme roles below; the public ones are
 * also read directly by screens.
 */
private val SentinelBlack = Color(0xFF060806)
private val SentinelSurfaceLow = Color(0xFF090C09)
private val SentinelSurface = Color(0xFF0D120D)
private val SentinelSurfaceHigh = Color(0xFF162016)
val SentinelSurfaceTop = Color(0xFF1C2B1C)
val SentinelGreen = Color(0xFF00E676)
val SentinelGreenDim = Color(0xFF00B248)
val SentinelAmber = Color(0xFFE8B13C)
private val SentinelText = Color(0xFFE6EDE6)
val SentinelMuted = Color(0xFF9DB89D)
val SentinelDanger = Color(0xFFB03A2E)
private val SentinelDangerText = Color(0xFFFFFFFF)
private val SentinelOutline = Color(0xFF2A3A2A)

/**
 * The five surface-container roles map onto the palette steps in name order, from SentinelBlack
 * (lowest) through SentinelSurfaceTop (highest). surfaceDim and surfaceBright reuse the two ends.
 * surfaceTint equals surface, so the tonal-elevation overlay blends surface over itself.
 */
private val SentinelColors: ColorScheme = androidx.compose.material3.darkColorScheme(
    primary = SentinelGreen,
    onPrimary = Color(0xFF031007),
    primaryContainer = SentinelSurfaceTop,
    onPrimaryContainer = SentinelText,
    inversePrimary = SentinelGreenDim,
    secondary = SentinelGreenDim,
    onSecondary = Color(0xFF031007),
    secondaryContainer = SentinelSurfaceHigh,
    onSecondaryContainer = SentinelText,
    tertiary = SentinelAmber,
    onTertiary = Color(0xFF241A00),
    tertiaryContainer = SentinelSurfaceHigh,
    onTertiaryContainer = SentinelAmber,
    background = SentinelBlack,
    onBackground = SentinelText,
    surface = SentinelSurface,
    onSurface = SentinelText,
    surfaceVariant = SentinelSurfaceHigh,
    onSurfaceVariant = SentinelMuted,
    surfaceTint = SentinelSurface,
    inverseSurface = SentinelText,
    inverseOnSurface = SentinelBlack,
    error = SentinelDanger,
    onError = SentinelDangerText,
    errorContainer = Color(0xFF4A1710),
    onErrorContainer = Color(0xFFFFDAD4),
    outline = SentinelOutline,
    outlineVariant = Color(0xFF1E2B1E),
    scrim = Color(0xFF000000),
    surfaceBright = SentinelSurfaceTop,
    surfaceDim = SentinelBlack,
    surfaceContainer = SentinelSurface,
    surfaceContainerHigh = SentinelSurfaceHigh,
    surfaceContainerHighest = SentinelSurfaceTop,
    surfaceContainerLow = SentinelSurfaceLow,
    surfaceContainerLowest = SentinelBlack
)

/**
 * Only small, medium and large are set; extraSmall and extraLarge keep the Material defaults. It
 * is internal so screens in this module can reuse the same radii.
 */
internal val SentinelShapes: Shapes = Shapes(
    small = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
    medium = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
    large = androidx.compose.foundation.shape.RoundedCornerShape(20.dp)
)

/**
 * Styles not listed here fall back to the Material defaults. Letter spacing is a fixed share of
 * the font size: 13.5sp × 0.06 gives the 0.81sp on labelLarge, and 32sp × -0.01 gives the -0.32sp
 * on displaySmall. The OpenType "tnum" feature gives digits equal widths, so changing numbers
 * don't shift sideways in those two styles.
 */
private val SentinelTypography: Typography = Typography(
    displaySmall = TextStyle(
        fontFamily = androidx.compose.ui.text.font.FontFamily.SansSerif,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 32.sp,
        letterSpacing = (-0.32).sp,
        fontFeatureSettings = "tnum"
    ),
    headlineMedium = TextStyle(
        fontFamily = androidx.compose.ui.text.font.FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 28.sp,
        letterSpacing = (-0.28).sp
    ),
    headlineSmall = TextStyle(
        fontFamily = androidx.compose.ui.text.font.FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 24.sp,
        fontFeatureSettings = "tnum"
    ),
    titleLarge = TextStyle(
        fontFamily = androidx.compose.ui.text.font.FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp
    ),
    titleMedium = TextStyle(
        fontFamily = androidx.compose.ui.text.font.FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp,
        letterSpacing = 0.17.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = androidx.compose.ui.text.font.FontFamily.SansSerif,
        fontSize = 16.sp,
        lineHeight = 24.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = androidx.compose.ui.text.font.FontFamily.SansSerif,
        fontSize = 14.sp,
        lineHeight = 20.sp
    ),
    labelLarge = TextStyle(
        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
        fontWeight = FontWeight.Medium,
        fontSize = 13.5.sp,
        letterSpacing = 0.81.sp
    ),
    labelMedium = TextStyle(
        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
        fontSize = 12.5.sp,
        letterSpacing = 0.75.sp
    )
)

/**
 * There is no light scheme or dynamic color, so the look does not follow the system dark-mode
 * setting.
 */
@Composable
fun SentinelTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = SentinelColors,
        shapes = SentinelShapes,
        typography = SentinelTypography,
        content = content
    )
}

// Translucent top-to-bottom gradient fill with a thin outline in the given shape.
fun Modifier.sentinelGlass(shape: androidx.compose.ui.graphics.Shape): Modifier = this
    .background(
        brush = Brush.verticalGradient(
            colors = listOf(
                SentinelSurfaceTop.copy(alpha = 0.85f),
                SentinelSurfaceLow.copy(alpha = 0.95f)
            )
        ),
        shape = shape
    )
    .border(width = 1.dp, color = SentinelOutline.copy(alpha = 0.6f), shape = shape)

// Lower-case names the screens read for the same theme values (JVM names apart from the getters above).
@get:JvmName("sentinelSurfaceTopColor") val sentinelSurfaceTop = SentinelSurfaceTop
/**
 * Each alias would compile to the same JVM getter as its upper-case twin, for example
 * getSentinelGreen. The explicit JvmName avoids that platform declaration clash in this file's
 * class.
 */
@get:JvmName("sentinelGreenColor") val sentinelGreen = SentinelGreen
@get:JvmName("sentinelGreenDimColor") val sentinelGreenDim = SentinelGreenDim
@get:JvmName("sentinelAmberColor") val sentinelAmber = SentinelAmber
@get:JvmName("sentinelMutedColor") val sentinelMuted = SentinelMuted
@get:JvmName("sentinelDangerColor") val sentinelDanger = SentinelDanger
/**
 * Kept internal so the alias is no more visible than SentinelShapes itself.
 */
@get:JvmName("sentinelShapesValue") internal val sentinelShapes = SentinelShapes
