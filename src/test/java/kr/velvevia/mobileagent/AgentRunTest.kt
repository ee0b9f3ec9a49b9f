package kr.velvevia.mobileagent

import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import android.app.NotificationManager

@RunWith(AndroidJUnit4::class)
class AgentRunTest {
    private val service = connectService()
    private val agent get() = service.get()

    @get:Rule val rule = createAndroidComposeRule<RequestActivity>()

    @After fun disconnect() { service.destroy() }

    private fun run(goal: String, server: String = StandIn.URL, token: String = StandIn.TOKEN, resumeId: String? = null, parentId: String? = null, message: String = ""): JSONObject {
        agent.beginAfterUi(goal, server, token, resumeId, parentId, message, null)
        val id = agent.remote!!.id
        agent.drive { agent.remote == null }
        return stored(id)
    }

    private fun JSONObject.kinds() = History.timeline(this).let { t -> (0 until t.length()).map { t.getJSONObject(it).getString("kind") } }

    @Test fun typedGoalRunsToCompletion() {
        rule.tag("goal").performTextInput("설정 눌러줘")
        rule.tag("run").performClick()
        // Android destroys the finished panel; the run waits for that before reading the screen.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        agent.showScreen("홈", "설정")
        agent.drive { agent.remote == null && History.entries(context).length() > 0 }
        val entry = History.entries(context).getJSONObject(0)
        assertEquals("completed", entry.getString("state"))
        assertEquals("'설정'을(를) 눌렀어요.", entry.getString("result"))
        // The panel's text went into the run, so no draft is left to continue.
        assertEquals("", History.prefs(context).getString("request_draft", null))
        val click = History.timeline(entry).getJSONObject(1)
        assertEquals("click" to "completed", click.getString("kind") to click.getString("state"))
        // The notification opens the history screen on this run's result.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(entry.getString("id"), shadowOf(notification.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_RESULT_ID))
        // The tap lands on the centre of the node the server named.
        val tap = shadowOf(agent).gesturesDispatched.single().description().getStroke(0).path
        assertTrue(tap.approximate(1f).toList().containsAll(listOf(200f, 140f)))
    }

    @Test fun turnLimitPausesAndResumeCarriesTheTimelineForward() {
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        History.prefs(context).edit().putInt("max_turns", 1).commit()
        agent.showScreen("설정")
        val paused = run("설정 눌러줘")
        assertEquals("paused", paused.getString("state"))
        assertEquals(listOf("progress", "click"), paused.kinds())
        History.prefs(context).edit().putInt("max_turns", 0).commit()
        val resumed = run("설정 눌러줘", resumeId = paused.getString("id"))
        assertEquals("completed", resumed.getString("state"))
        assertEquals(listOf("progress", "click", "progress", "click"), resumed.kinds())
        assertEquals(resumed.getString("id"), stored(paused.getString("id")).getString("resumed_by"))
    }

    @Test fun followUpCarriesTheDialogueAndMarksItsParent() {
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        agent.showScreen("홈", "설정")
        val asked = run("음악 틀어줘")
        assertEquals("waiting_user", asked.getString("state"))
        assertTrue(asked.getBoolean("follow_up_available"))
        val answered = run("음악 틀어줘", parentId = asked.getString("id"), message = "설정")
        assertEquals("completed", answered.getString("state"))
        assertEquals(asked.getString("id"), answered.getString("follow_up_from"))
        assertEquals(4, answered.getJSONArray("dialogue").length())
        assertEquals(answered.getString("id"), stored(asked.getString("id")).getString("resumed_by"))
    }

    @Test fun stopSliderCancelsTheRun() {
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        agent.showScreen("설정")
        agent.beginAfterUi("설정 눌러줘", StandIn.URL, StandIn.TOKEN, null, null, "", null)
        val id = agent.remote!!.id
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val overlay = AgentService::class.java.getDeclaredField("overlay").apply { isAccessible = true }.get(agent) as Overlay
        val slider = overlay.slider
        val now = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 1f, MotionEvent.ACTION_MOVE to 10_000f)) {
            slider.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 1f, 0))
        }
        agent.drive { agent.remote == null }
        assertEquals("cancelled", stored(id).getString("state"))
        assertTrue(!overlay.attached)
    }

    @Test fun unreachableOrRefusingServerFailsTheRun() {
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        val unreachable = run("설정 눌러줘", server = "https://127.0.0.1:9")
        assertEquals("failed" to "서버에 연결하지 못했어요. 인터넷 연결을 확인하고 다시 시도해주세요.", unreachable.getString("state") to unreachable.getString("result"))
        val refused = run("설정 눌러줘", token = "not-issued")
        assertEquals("failed", refused.getString("state"))
        assertTrue(refused.getString("result").contains("HTTP 401"))
    }

    @Test fun accessibilityButtonOpensVoiceInput() {
        ReflectionHelpers.callInstanceMethod<Unit>(agent.accessibilityButtonController, "dispatchAccessibilityButtonClicked")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val started = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra(MainActivity.EXTRA_START_VOICE_INPUT, false))
    }
}
