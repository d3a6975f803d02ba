package com.mideza.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mideza.app.ui.theme.MidezaPrimary
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

/**
 * Animated bar visualizer driven by a synthetic, time-based wave pattern.
 */
@Composable
fun FluidVisualizerBar(
    isPlaying: Boolean,
    modifier: Modifier = Modifier,
    barCount: Int = 28,
    primaryColor: Color = MidezaPrimary,
    height: Dp = 38.dp
) {
    // Advances 3.5 units per second of frame time. The Canvas reads it, so each change triggers a
    // redraw.
    val wavePhase = remember { mutableFloatStateOf(0f) }
    // A plain array, not state. Bar heights carry over between draws so each frame can ease toward
    // its target.
    val barHeights = remember { FloatArray(barCount) { 3f } }

    // Normalization ceiling on the same 0..255 scale as level * 255.
    val adaptiveMax = remember { mutableFloatStateOf(150f) }

    // Counts the frames drawn while paused, so the bars keep falling until they rest.
    val settleFrame = remember { mutableIntStateOf(0) }
    val restHeight = with(LocalDensity.current) { 3.dp.toPx() }

    // Restarts whenever isPlaying changes. The loop below never sees a new value, so it ends only
    // when that restart cancels it. While paused, time stays frozen.
    LaunchedEffect(isPlaying) {
        if (!isPlaying) {
            while (barHeights.any { it > restHeight }) withFrameNanos { settleFrame.intValue++ }
            return@LaunchedEffect
        }
        var lastFrameTime = 0L
        while (isPlaying) {
            // The first frame only records its timestamp, so time does not jump by the full
            // monotonic clock value.
            withFrameNanos { frameTime ->
                if (lastFrameTime != 0L) {
                    // For example, a 16,666,667 ns frame gives 0.0167 s, which advances time by
                    // about 0.058.
                    val dt = (frameTime - lastFrameTime) / 1_000_000_000f
                    wavePhase.floatValue += dt * 3.5f
                }
                lastFrameTime = frameTime
            }
        }
    }

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
    ) {
        // Skips layout passes with no area, where bar sizes would be meaningless.
        if (size.width <= 0f || size.height <= 0f) return@Canvas

        val widthPx = size.width
        val heightPx = size.height
        val spacing = 4.dp.toPx()
        // With 300 px width, 4 px spacing and 28 bars, 108 px goes to gaps and each bar is about
        // 6.86 px wide.
        val availableWidth = widthPx - (spacing * (barCount - 1))
        // When the width is too narrow, bars keep 3dp, and the negative startX centres the
        // overflow on both sides.
        val barWidth = max(3.dp.toPx(), availableWidth / barCount.toFloat())
        val totalContentWidth = (barWidth * barCount) + (spacing * (barCount - 1))
        val startX = (widthPx - totalContentWidth) / 2f

        var framePeak = 0f

        val t = wavePhase.floatValue
        settleFrame.intValue
        
        // Complex fluid base wave components.
        val wave1 = sin((t * 2.2f) % (2 * Math.PI.toFloat())).let { max(0f, it).pow(4f) } // Peak flow
        val wave2 = sin(((t * 2.2f) % (2 * Math.PI.toFloat())) * 0.5f + 0.5f).let { max(0f, it).pow(3f) } // Secondary flow
        val wave3 = (sin(t * 3.4f) * 0.5f + sin(t * 1.7f) * 0.5f) // Sustained fluid base
        val wave4 = sin(t * 6.8f).let { max(0f, it).pow(2f) } // Tertiary transitions

        for (index in 0 until barCount) {
            val fraction = index.toFloat() / barCount.toFloat()
            val fIndex = index.toFloat()
            val level: Float
            
            if (!isPlaying) {
                level = 0f
            } else if (fraction < 0.25f) {
                // English: Bass. Heavy pulsing fluid waves.
                // Italiano: Bassi. Onde fluide pulsanti.
                val peak = (wave1 * 0.75f + wave2 * 0.45f + sin(t * 4.5f + fIndex * 1.8f) * 0.15f)
                val base = (0.15f + peak)
                // Scales from 1.0 at the first bar to about 0.7 near the bass boundary.
                val introFade = 1.0f - (fraction / 0.25f) * 0.3f // Taper slightly across the bass bars
                level = base * introFade
            } else if (fraction < 0.65f) {
                // English: Mids (Voice/Body). Soft, natural, flowing with no mountainous overlapping jump spikes.
                // Italiano: Medi (Voce/Corpo). Soft, naturale, fluido, senza salti montuosi cumulati ma con continuità liquida.
                val peak = (0.35f + wave3 * 0.3f + sin(t * 3.2f + fIndex * 0.8f) * 0.4f + cos(t * 5.1f - fIndex * 1.2f) * 0.3f + sin(t * 1.9f + fIndex * 0.4f) * 0.2f)
                level = max(0.12f, peak)
            } else {
                // English: Highs. Natural tapering peaks.
                // Italiano: Alti. Picchi naturali e sfumati.
                val peak = (0.25f + wave4 * 0.5f + sin(t * 8.5f + fIndex * 2.3f) * 0.25f + cos(t * 11.2f - fIndex * 3.1f) * 0.2f)
                // Drops from 1.0 at fraction 0.65 to about 0.42 at the last of 28 bars.
                val fadeOut = max(0.2f, 1.0f - ((fraction - 0.65f) / 0.35f) * 0.65f) // Fade towards the right edge
                level = max(0.08f, peak * fadeOut)
            }
            
            val currentTarget = level * 255f

            if (currentTarget > framePeak) {
                framePeak = currentTarget
            }

            val currentMax = max(45f, adaptiveMax.floatValue)
            val normalized = (currentTarget / currentMax).coerceIn(0f, 1f)
            // Compresses low levels, so 0.5 becomes about 0.34.
            val boosted = normalized.pow(1.55f)

            val targetHeight = if (!isPlaying) {
                3.dp.toPx()
            } else {
                val waveLift = boosted * (heightPx - 6.dp.toPx()) * 0.75f
                3.dp.toPx() + waveLift
            }

            // English: Extremely smooth interpolation acting as a buttery fluid EQ.
            // Italiano: Interpolazione super dolce e fluida, stile ponderatore audio professionale.
            val smoothTarget = max(3.dp.toPx(), targetHeight)
            val current = barHeights[index]
            if (smoothTarget > current) {
                // Rises 85% of the gap per frame. Falling is slower and fixed per frame, not per
                // second.
                barHeights[index] = current * 0.15f + smoothTarget * 0.85f // Fast rise
            } else {
                barHeights[index] = max(3.dp.toPx(), barHeights[index] * 0.78f - 0.5f) // Slower, graceful descent
            }

            val barHeight = barHeights[index]
            val yStart = heightPx - barHeight

            val gradient = Brush.verticalGradient(
                colors = listOf(
                    primaryColor.copy(alpha = 0.0f),
                    primaryColor.copy(alpha = 0.45f),
                    primaryColor.copy(alpha = 0.82f),
                    primaryColor.copy(alpha = 0.95f)
                ),
                startY = yStart,
                endY = heightPx
            )

            drawRoundRect(
                brush = gradient,
                topLeft = Offset(startX + index * (barWidth + 4.dp.toPx()), yStart),
                size = androidx.compose.ui.geometry.Size(barWidth, barHeight),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(barWidth / 2f)
            )
        }

        // Adapt the normalization ceiling to recent peaks.
        if (isPlaying) {
            if (framePeak > adaptiveMax.floatValue) {
                // Rises fast toward louder peaks, so 150 with a peak of 200 becomes 160.
                adaptiveMax.floatValue = adaptiveMax.floatValue * 0.8f + framePeak * 0.2f
            } else {
                // Decays 0.6% per frame and never drops below 50.
                adaptiveMax.floatValue = max(50f, adaptiveMax.floatValue * 0.994f + framePeak * 0.006f)
            }
        }
    }
}
