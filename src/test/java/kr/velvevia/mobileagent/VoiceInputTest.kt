/*
 * Robolectric Compose tests for voice input on RequestActivity, run against a saved draft and a
 * granted microphone permission. The listen helper registers a fake recognition service and taps
 * the voice button. The tests then fire partial results, final results and errors into the shadow
 * recogniser. They check the goal text, the persisted draft, whether the listening status is
 * shown, and the hint under the draft.
 */
package kr.velvevia.mobileagent

import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(AndroidJUnit4::class)
class VoiceInputTest {
    /**
     * Runs before the rule property below is initialised, so the draft and permission exist when
     * the activity starts. The trailing space lets spoken "사고" read as "우유 사고".
     */
    init {
        History.prefs(context).edit().putString("request_draft", "우유 ").commit()
        shadowOf(context).grantPermissions(RECORD_AUDIO)
    }

    @get:Rule val rule = createAndroidComposeRule<RequestActivity>()

    /** Installs a recogniser service, as a phone has one, taps 음성 입력 and returns the recogniser. */
    private fun listen(): ShadowSpeechRecognizer {
        // Without this resolvable service entry the device reports no recogniser, which the last
        // test relies on.
        val service = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "Speech" } }
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), service)
        rule.tag("voice").performClick()
        // Returns the shadow of the recogniser the tap created, so callbacks can be triggered on
        // the app's listener.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    /**
     * Wraps the text as the sole candidate under the key that recognition callbacks read.
     */
    private fun words(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    private fun hint(text: String) = rule.tag("draft_hint").assert(hasText(text, substring = true))

    @Test fun spokenWordsJoinTheDraftAndFinishingDeliversThem() {
        val recognizer = listen()
        // Partial words appear in the goal while listening is still going on.
        recognizer.triggerOnPartialResults(words("사고"))
        rule.tag("goal").assert(hasText("우유 사고"))
        rule.tag("voice_done").performClick()
        // The final "사고 계란" replaces the partial "사고" instead of adding to it, giving "우유 사고 계란".
        recognizer.triggerOnResults(words("사고 계란"))
        rule.tag("voice_status").assertDoesNotExist()
        rule.tag("goal").assert(hasText("우유 사고 계란"))
        assertEquals("우유 사고 계란", History.prefs(context).getString("request_draft", null))
        hint("인식한 내용을 확인하고, 문장을 눌러 수정해주세요.")
    }

    @Test fun noMatchKeepsListeningButOtherErrorsEndWithTheirMessage() {
        val recognizer = listen()
        recognizer.triggerOnPartialResults(words("사고"))
        // Marks the recogniser's last request, so the app's own restart shows below.
        ShadowSpeechRecognizer.getLatestSpeechRecognizer().startListening(Intent())
        // No match keeps the session alive; the status stays visible and the marker intent is
        // still the last one.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        rule.tag("voice_status").assertIsDisplayed()
        assertNull(recognizer.lastRecognizerIntent.action)
        // The restart happens only after the main looper idles 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.lastRecognizerIntent.action)
        recognizer.triggerOnPartialResults(words("계란"))
        // A network error ends the session but keeps the partial "계란" in the goal.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        rule.tag("voice_status").assertDoesNotExist()
        rule.tag("goal").assert(hasText("우유 사고 계란"))
        hint("음성 인식을 연결하지 못했어요. 다시 시도하거나 직접 입력해주세요.")
    }

    @Test fun refusedMicrophoneOrMissingRecogniserLeavesTyping() {
        shadowOf(context).denyPermissions(RECORD_AUDIO)
        rule.tag("voice").performClick()
        val asked = shadowOf(rule.activity).lastRequestedPermission
        // Feeds a denial back for the permission request made by the tap.
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        hint("마이크 권한이 없어도 직접 입력할 수 있어요.")
        shadowOf(context).grantPermissions(RECORD_AUDIO)
        // Permission is granted now, but no service was registered, so the missing-recogniser hint
        // shows.
        rule.tag("voice").performClick()
        hint("이 기기에는 음성 인식 서비스가 없어요. 직접 입력해주세요.")
    }
}
