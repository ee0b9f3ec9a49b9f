/*
 * Runs one Korean dictation session on the platform SpeechRecognizer and keeps it going across the
 * recognizer's own pauses. Each final result, timeout or no-match folds the heard words into a
 * running text and schedules a fresh listen. This repeats until a quiet timer, an explicit finish
 * or a hard error ends the session. The listener callbacks and the Runnables posted on the main
 * Handler share that text and the quiet-timer flag, while Compose-observable fields let a UI
 * follow the phase and input level.
 */
package kr.velvevia.mobileagent

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

class VoiceInput private constructor(
    private val activity: Activity,
    private val onFailure: (String) -> Unit,
    private val accept: (String) -> Unit,
) : RecognitionListener {
    var closed by mutableStateOf(false)
        private set
    /**
     * Set only by finish. It blocks restarts and phase changes, and it makes the next result or
     * error end the session.
     */
    var finishing by mutableStateOf(false)
        private set
    var phase by mutableStateOf(VoicePhase.PREPARING)
        private set
    var level by mutableFloatStateOf(0f)
        private set
    var transcript by mutableStateOf("")
        private set

    private val main = Handler(Looper.getMainLooper())
    private val recognizer = SpeechRecognizer.createSpeechRecognizer(activity).apply {
        setRecognitionListener(this@VoiceInput)
    }
    private val request = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR")
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", QUIET_MS)
        putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", QUIET_MS)
    }
    /**
     * committed holds words finalized in earlier rounds. partial holds the newest partial text of
     * the current round and is replaced, not appended.
     */
    private var committed = ""
    private var partial = ""
    /**
     * True once armQuiet has run since speech last began. Result and error handlers check it so
     * they don't push an already running deadline later.
     */
    private var quietArmed = false
    private val quiet = Runnable { finish() }
    private val restart = Runnable { start() }
    private val finalResult = Runnable { complete() }

    private fun start() {
        if (closed || finishing) return
        phase = VoicePhase.PREPARING
        level = 0f
        recognizer.startListening(request)
    }

    /**
     * Repeat calls do nothing because of the closed check. Removing all Handler messages first
     * keeps quiet, restart and finalResult from firing into a destroyed recognizer.
     */
    fun dismiss() {
        if (closed) return
        closed = true
        main.removeCallbacksAndMessages(null)
        recognizer.cancel()
        recognizer.destroy()
    }

    private fun words(bundle: Bundle?): String =
        bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            .orEmpty()
            .trim()

    private fun joined(): String = "$committed $partial".trim()

    private fun preview() {
        transcript = joined()
        accept(transcript)
    }

    private fun armQuiet() {
        main.removeCallbacks(quiet)
        main.postDelayed(quiet, QUIET_MS)
        quietArmed = true
    }

    /**
     * Stops listening and waits for the last result. onResults or onError while finishing calls
     * complete at once, and finalResult is the 2500 ms fallback if neither arrives.
     */
    fun finish() {
        if (closed || finishing) return
        finishing = true
        main.removeCallbacks(quiet)
        main.removeCallbacks(restart)
        phase = VoicePhase.FINISHING
        level = 0f
        main.postDelayed(finalResult, 2500)
        recognizer.stopListening()
    }

    /**
     * Reads the text before dismiss, then hands accept the full text a final time unless it is
     * empty. Closing first makes any later complete call a no-op.
     */
    private fun complete() {
        if (closed) return
        val text = joined()
        dismiss()
        if (text.isNotEmpty()) accept(text)
    }

    override fun onReadyForSpeech(params: Bundle?) {
        if (!closed && !finishing) phase = VoicePhase.LISTENING
    }

    /**
     * New speech cancels the pending quiet deadline and clears quietArmed, so the next end of
     * speech starts a fresh countdown.
     */
    override fun onBeginningOfSpeech() {
        if (!closed && !finishing) {
            main.removeCallbacks(quiet)
            quietArmed = false
            phase = VoicePhase.SPEAKING
        }
    }

    /**
     * Level is rmsdB divided by VOICE_LEVEL_DB and clamped to 0..1, so a reading of half the token
     * gives 0.5. Non-finite readings leave it unchanged.
     */
    override fun onRmsChanged(rmsdB: Float) {
        if (!closed && !finishing && rmsdB.isFinite() &&
            (phase == VoicePhase.LISTENING || phase == VoicePhase.SPEAKING)
        ) {
            level = (rmsdB / DesignTokens.VOICE_LEVEL_DB).coerceIn(0f, 1f)
        }
    }

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() {
        if (!closed && !finishing) {
            phase = VoicePhase.PROCESSING
            level = 0f
            armQuiet()
        }
    }

    override fun onPartialResults(partialResults: Bundle?) {
        if (!closed) {
            partial = words(partialResults)
            preview()
        }
    }

    /**
     * Example: committed "a", partial "b c" and final "b c d" give committed "a b c d". An empty
     * final keeps the last partial instead of dropping it. After finish this ends the session;
     * otherwise listening restarts in 300 ms while the quiet deadline keeps running.
     */
    override fun onResults(results: Bundle?) {
        if (closed) return
        val finalWords = words(results)
        if (finalWords.isNotEmpty()) partial = finalWords
        committed = joined()
        partial = ""
        preview()
        if (finishing) return complete()
        phase = VoicePhase.PROCESSING
        level = 0f
        if (!quietArmed) armQuiet()
        main.postDelayed(restart, 300)
    }

    /**
     * While finishing, any error just ends the session with the text gathered so far.
     */
    override fun onError(error: Int) {
        if (closed) return
        if (finishing) {
            return complete()
        }
        when (error) {
            // Timeout and no-match count as silence. Heard text is kept, listening restarts after
            // 300 ms, and the quiet deadline decides when to stop.
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
            SpeechRecognizer.ERROR_NO_MATCH,
                -> {
                phase = VoicePhase.PREPARING
                level = 0f
                committed = joined()
                partial = ""
                preview()
                if (!quietArmed) armQuiet()
                main.postDelayed(restart, 300)
                return
            }
            else -> onFailure(
                if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                    "마이크 권한을 확인해주세요. 직접 입력할 수도 있어요."
                } else {
                    "음성 인식을 연결하지 못했어요. 다시 시도하거나 직접 입력해주세요."
                },
            )
        }
        // Other errors report a message through onFailure, a permission-specific one when
        // permission is missing, and then still deliver any collected text.
        complete()
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit

    companion object {
        private const val QUIET_MS = 8_000L

        /**
         * Returns null after reporting through onFailure when no recognition service exists.
         * Otherwise the returned session is already listening.
         */
        fun open(
            activity: Activity,
            onFailure: (String) -> Unit = {},
            accept: (String) -> Unit,
        ): VoiceInput? {
            if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
                onFailure("이 기기에는 음성 인식 서비스가 없어요. 직접 입력해주세요.")
                return null
            }
            val input = VoiceInput(activity, onFailure, accept)
            // A 15 s deadline covers the time before any speech. quietArmed stays false, so the
            // first result or timeout replaces it with the shorter QUIET_MS countdown.
            input.main.postDelayed(input.quiet, 15_000)
            input.start()
            return input
        }
    }
}

/**
 * While listening, a filled halo behind the mic scales with the stronger of a pulse and the
 * smoothed input level. Otherwise an indeterminate spinner rings the mic, whose colors switch from
 * primary to secondary container.
 */
@Composable
fun VoiceActivity(
    listening: Boolean,
    level: Float,
) {
    val animatedLevel by animateFloatAsState(
        targetValue = level,
        animationSpec = tween(durationMillis = DesignTokens.VOICE_LEVEL_MS),
        label = "voice-volume",
    )
    val pulse = if (listening) {
        val transition = rememberInfiniteTransition(label = "voice-listening")
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = DesignTokens.VOICE_PULSE_MS),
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
                        scaleX = DesignTokens.VOICE_HALO_MIN + emphasis * DesignTokens.VOICE_HALO_RANGE
                        scaleY = DesignTokens.VOICE_HALO_MIN + emphasis * DesignTokens.VOICE_HALO_RANGE
                    }
                    .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
            )
        } else {
            CircularProgressIndicator(
                modifier = Modifier.fillMaxSize(),
                strokeWidth = ToriSpace.xs,
            )
        }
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
