/*
 * Checks how MainActivity handles its launch intent. The launch helper starts MainActivity with
 * the given extras and returns the first activity MainActivity started, so each test can check
 * that intent's target and extras, or check what was written to History preferences.
 */
package kr.velvevia.mobileagent

import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class EntryIntentTest {
    /**
     * Binds the intent to MainActivity and reads the next started activity right after launch, so
     * later starts stay queued for the then block. The scenario is closed when use ends, and the
     * helper returns null if nothing was started.
     */
    private fun launch(intent: Intent, then: (ActivityScenario<MainActivity>) -> Unit = {}): Intent? =
        ActivityScenario.launch<MainActivity>(intent.setClass(context, MainActivity::class.java)).use {
            val started = shadowOf(context).nextStartedActivity
            then(it)
            started
        }

    @Test fun goalOpensRequestPanelWithIt() {
        val request = launch(Intent().putExtra("goal", "알람 맞춰줘"))!!
        assertEquals(RequestActivity::class.java.name, request.component?.className)
        assertEquals("알람 맞춰줘", request.getStringExtra("goal"))
        // With a default of true, this passes only if the intent carries the flag explicitly set
        // to false.
        assertFalse(request.getBooleanExtra("start_voice_input", true))
    }

    @Test fun voiceFlagOpensRequestPanelListening() {
        val request = launch(Intent().putExtra(MainActivity.EXTRA_START_VOICE_INPUT, true))!!
        assertEquals(RequestActivity::class.java.name, request.component?.className)
        assertEquals(true, request.getBooleanExtra("start_voice_input", false))
        assertFalse(request.hasExtra("goal"))
    }

    @Test fun notificationResultIdOpensResultOnlyOnce() {
        val result = launch(Intent().putExtra(MainActivity.EXTRA_RESULT_ID, "run-1")) {
            // Going through CREATED and back to RESUMED must not forward the result id again, so
            // the ResultActivity start happens once, at the first launch.
            it.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
            assertNull(shadowOf(context).nextStartedActivity)
        }!!
        assertEquals(ResultActivity::class.java.name, result.component?.className)
        assertEquals("run-1", result.getStringExtra("result_id"))
    }

    @Test fun debugServerAndTokenExtrasAreStored() {
        launch(Intent().putExtra("server", "https://agent.test").putExtra("token", "t-1"))
        assertEquals("https://agent.test", History.prefs(context).getString("server", ""))
        assertEquals("t-1", History.prefs(context).getString("token", ""))
    }
}
