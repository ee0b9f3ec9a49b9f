/*
 * Covers ResultActivity for two entries seeded in init: w, which is waiting and accepts
 * follow-ups, and p, which is paused and has a two-item timeline. open launches the screen with a
 * result_id extra. Tests that resume or reply connect AgentService, show a screen with one 설정
 * node, destroy the activity and drive until remote is null and history holds three entries.
 */
package kr.velvevia.mobileagent

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ResultScreenTest {
    init {
        // One progress line and one click step with state completed. The screen shows the click as
        // a label joined with its state, which the first test checks.
        val timeline = JSONArray().put(JSONObject().put("kind", "progress").put("text", "'설정'을(를) 찾았어요."))
            .put(JSONObject().put("kind", "click").put("text", "'설정' 누르기").put("state", "completed").put("total", 1))
        seed(
            record("w", "음악 틀어줘", "waiting_user", 1_700_000_100_000, "follow_up_available" to true),
            record("p", "설정 눌러줘", "paused", 1_700_000_000_000, "timeline" to timeline),
        )
    }

    @get:Rule val rule = createEmptyComposeRule()

    private fun open(id: String) = ActivityScenario.launch<ResultActivity>(
        Intent(context, ResultActivity::class.java).putExtra("result_id", id)
    )

    @Test fun opensFromTheHistoryListWithGoalStateAndTimeline() {
        // Launching MainActivity first checks that the list item for p forwards the id p. That
        // same intent then opens the result screen.
        val main = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("설정 눌러줘").performClick()
        lateinit var started: Intent
        main.onActivity { started = shadowOf(it).nextStartedActivity }
        assertEquals("p", started.getStringExtra("result_id"))
        ActivityScenario.launch<ResultActivity>(started).use {
            rule.tag("result_goal").assertIsDisplayed()
            rule.onNodeWithText("이어서 실행 가능").assertIsDisplayed()
            rule.onNodeWithText("누르기 · 완료").assertIsDisplayed()
            rule.onNodeWithText("'설정'을(를) 찾았어요.").assertIsDisplayed()
        }
    }

    @Test fun resumingAPausedEntryStartsARunFromIt() {
        val service = connectService()
        try {
            // A trailing slash in the setting still names the server the run was recorded with.
            History.prefs(context).edit().putString("server", StandIn.URL + "/").commit()
            open("p").use {
                rule.tag("resume").performClick()
                val agent = service.get()
                agent.showScreen("설정")
                it.moveToState(androidx.lifecycle.Lifecycle.State.DESTROYED)
                // Three entries means the two seeded ones plus the new run, whose resume_from
                // names p.
                agent.drive { agent.remote == null && History.entries(context).length() == 3 }
                assertEquals("p", History.entries(context).getJSONObject(0).getString("resume_from"))
            }
        } finally { service.destroy() }
    }

    @Test fun typedReplyIsKeptAsDraftAndSentAsFollowUp() {
        val service = connectService()
        try {
            open("w").use {
                rule.tag("message").performTextInput("설정")
                assertEquals("설정", History.prefs(context).getString("conversation_draft_w", null))
                rule.tag("send_message").performClick()
                // Sending clears the conversation draft to an empty string rather than removing
                // the key.
                assertEquals("", History.prefs(context).getString("conversation_draft_w", null))
                val agent = service.get()
                agent.showScreen("설정")
                it.moveToState(androidx.lifecycle.Lifecycle.State.DESTROYED)
                agent.drive { agent.remote == null && History.entries(context).length() == 3 }
                val reply = History.entries(context).getJSONObject(0)
                // The reply entry links back to w and carries the typed text as user_message.
                assertEquals("w" to "설정", reply.getString("follow_up_from") to reply.getString("user_message"))
            }
        } finally { service.destroy() }
    }

    @Test fun unknownIdShowsTheRecordIsGone() {
        // An id with no matching entry shows the missing-result node.
        open("gone").use { rule.tag("missing_result").assertIsDisplayed() }
    }
}
