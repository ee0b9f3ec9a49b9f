package kr.velvevia.mobileagent

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Shows a circle that grows and shrinks behind the mic while listening, and a spinner ring in the
 * same space otherwise.
 */
@Composable
fun VoiceActivity(
    listening: Boolean,
    level: Float,
) {
    // Eases level changes over 180 ms so sudden jumps in input level do not make the circle jerk.
    val animatedLevel by animateFloatAsState(
        targetValue = level,
        animationSpec = tween(durationMillis = 180),
        label = "voice-volume",
    )
    // The transition exists only while listening, so the pulse starts again from 0 each time
    // listening resumes.
    val pulse = if (listening) {
        val transition = rememberInfiniteTransition(label = "voice-listening")
        // Reverse runs 0→1→0, so one full pulse lasts 2 seconds.
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1_000),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "voice-pulse",
        ).value
    } else {
        0f
    }
    Box(
        modifier = Modifier
            .size(ToriSpace.voiceIndicator)
            .uiId("voice_activity"),
        contentAlignment = Alignment.Center,
    ) {
        if (listening) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Scale between 72% and 100% following the stronger of pulse and input level.
                        val emphasis = maxOf(pulse, animatedLevel)
                        // For example, emphasis 0.5 gives 0.86. A level above 1 would grow the
                        // circle past the box size.
                        scaleX = 0.72f + emphasis * 0.28f
                        scaleY = 0.72f + emphasis * 0.28f
                    }
                    .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
            )
        } else {
            CircularProgressIndicator(
                modifier = Modifier.fillMaxSize(),
                strokeWidth = ToriSpace.xs,
            )
        }
        // Declared last so the mic badge draws on top of the circle or spinner.
        Surface(
            shape = CircleShape,
            color = if (listening) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.secondaryContainer
            },
            contentColor = if (listening) {
                MaterialTheme.colorScheme.onPrimary
            } else {
                MaterialTheme.colorScheme.onSecondaryContainer
            },
        ) {
            Icon(
                Icons.Filled.Mic,
                contentDescription = null,
                modifier = Modifier.padding(ToriSpace.sm).size(ToriSpace.section),
            )
        }
    }
}
