package kr.velvevia.mobileagent

import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AgentRunTest {
    private val service = connectService()

    @get:Rule val rule = createAndroidComposeRule<RequestActivity>()

    @After fun disconnect() { service.destroy() }

    @Test fun typedGoalRunsToCompletion() {
        rule.tag("goal").performTextInput("설정 눌러줘")
        rule.tag("run").performClick()
        // Android destroys the finished panel; the run waits for that before reading the screen.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        val agent = service.get()
        agent.showScreen("홈", "설정")
        agent.drive { agent.remote == null && History.entries(context).length() > 0 }
        val entry = History.entries(context).getJSONObject(0)
        assertEquals("completed", entry.getString("state"))
        assertEquals("'설정'을(를) 눌렀어요.", entry.getString("result"))
        val click = History.timeline(entry).getJSONObject(1)
        assertEquals("click" to "completed", click.getString("kind") to click.getString("state"))
    }
}
