package net.alvorix.mailapp.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import net.alvorix.mailapp.ui.theme.SentinelGreen

/*
 * Modest, calm motion effects.
 * Every effect jumps straight to its end state under reduced motion.
 */

/** A calm entrance for a list row: fade + 12 dp rise, staggered by index. */
@Composable
fun Modifier.listEntrance(index: Int): Modifier {
    // The effect is keyed on Unit, so the entrance plays once when the row enters composition and
    // does not replay on recomposition.
    val reduced = rememberReducedMotion()
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        val delayMs = MotionLogic.staggerDelayMs(index)
        // A negative stagger delay skips the animation and shows the row at once, as reduced
        // motion does.
        if (reduced || delayMs < 0) {
            progress.snapTo(1f)
        } else {
            if (delayMs > 0) delay(delayMs)
            progress.animateTo(1f, tween(durationMillis = 180))
        }
    }
    return graphicsLayer {
        alpha = progress.value
        // The row starts 12 dp below its place and rises as progress grows; at 0.5 it sits 6 dp
        // low.
        translationY = (1f - progress.value) * 12.dp.toPx()
    }
}

/** One horizontal shake whenever [trigger] changes to a non-zero value. Under reduced
 * motion the animation is skipped and the end state is applied at once. */
@Composable
fun Modifier.errorShake(trigger: Int): Modifier {
    val reduced = rememberReducedMotion()
    val progress = remember { Animatable(0f) }
    LaunchedEffect(trigger) {
        // Zero is the resting value, so the first composition does not shake.
        if (trigger == 0) return@LaunchedEffect
        // Each new trigger value cancels any running shake and restarts it from the beginning.
        progress.snapTo(0f)
        if (reduced) progress.snapTo(1f) else progress.animateTo(1f, tween(durationMillis = 360))
    }
    return graphicsLayer {
        translationX = MotionLogic.shakeOffsetDp(progress.value).dp.toPx()
    }
}

/** A drawn tick: a circle sweeps in, then a check mark draws on. Static under reduced
 * motion. */
@Composable
fun DrawnTick(modifier: Modifier = Modifier, color: Color = SentinelGreen) {
    val reduced = rememberReducedMotion()
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        if (reduced) progress.snapTo(1f) else progress.animateTo(1f, tween(durationMillis = 470))
    }
    Canvas(modifier = modifier) {
        val stroke = 2.5.dp.toPx()
        // Insetting by a full stroke on each side keeps the round-capped arc inside the canvas; a
        // 48 dp canvas gives a 43 dp circle.
        val diameter = size.minDimension - 2 * stroke
        val circleTopLeft = Offset((size.width - diameter) / 2, (size.height - diameter) / 2)
        val circle = Size(diameter, diameter)
        val circleFrac = MotionLogic.tickCircleFraction(progress.value)
        if (circleFrac > 0f) {
            drawArc(
                color = color,
                startAngle = -90f,
                sweepAngle = 360f * circleFrac,
                useCenter = false,
                topLeft = circleTopLeft,
                size = circle,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
        val markFrac = MotionLogic.tickMarkFraction(progress.value)
        if (markFrac > 0f) {
            // Points are fractions of the canvas, so the mark scales with its size.
            val start = Offset(size.width * 0.30f, size.height * 0.53f)
            val knee = Offset(size.width * 0.45f, size.height * 0.68f)
            val end = Offset(size.width * 0.72f, size.height * 0.34f)
            // The check draws in two strokes: the first half up to the knee, then the second.
            val firstHalf = (markFrac / 0.5f).coerceAtMost(1f)
            // At markFrac 0.75 the first leg is complete and the second leg is half drawn.
            val secondHalf = ((markFrac - 0.5f) / 0.5f).coerceIn(0f, 1f)
            if (firstHalf > 0f) {
                val mid = Offset(
                    start.x + (knee.x - start.x) * firstHalf,
                    start.y + (knee.y - start.y) * firstHalf,
                )
                drawLine(color, start, mid, strokeWidth = stroke, cap = StrokeCap.Round)
            }
            if (secondHalf > 0f) {
                val mid = Offset(
                    knee.x + (end.x - knee.x) * secondHalf,
                    knee.y + (end.y - knee.y) * secondHalf,
                )
                drawLine(color, knee, mid, strokeWidth = stroke, cap = StrokeCap.Round)
            }
        }
    }
}
