/*
 * Exercises RequestActivity's drafts, length limit and follow-up flow. open launches the panel
 * with string extras and closes any earlier panel first, so only one is live at a time. Drafts are
 * read straight from History preferences, under request_draft or under conversation_draft_ plus
 * the parent id. Tests that send a request connect AgentService, show a screen and drive the
 * looper until remote is null.
 */
package kr.velvevia.mobileagent

import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class RequestPanelTest {
    /**
     * An empty rule, since each test launches the panel itself through open with its own extras.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private var panel: ActivityScenario<RequestActivity>? = null
    private var service: ServiceController<AgentService>? = null

    @After fun close() {
        panel?.close()
        service?.destroy()
    }

    /** Opens the panel as an intent with these extras would, closing the one open before. */
    private fun open(vararg extras: Pair<String, String>) {
        panel?.close()
        val intent = Intent(context, RequestActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        panel = ActivityScenario.launch(intent)
    }

    private fun draft(key: String) = History.prefs(context).getString(key, null)

    /**
     * A completed entry with follow_up_available, started at time 0, which the panel accepts as a
     * parent.
     */
    private fun finished(id: String) = record(id, "설정 열어줘", "completed", 0, "follow_up_available" to true)

    @Test fun eachConversationKeepsItsOwnDraft() {
        History.prefs(context).edit().putString("conversation_draft_p", "답장 초안").commit()
        open()
        rule.tag("goal").performTextInput("빨래하기")
        // Typing saves the new-request draft at once, with no explicit save.
        assertEquals("빨래하기", draft("request_draft"))
        open("parent_id" to "p")
        rule.tag("goal").assert(hasText("답장 초안"))
        // Opening a conversation loads that conversation's own draft and leaves the new-request
        // draft untouched.
        assertEquals("빨래하기" to "답장 초안", draft("request_draft") to draft("conversation_draft_p"))
    }

    @Test fun differentGoalAsksWhetherToReplaceTheDraft() {
        History.prefs(context).edit().putString("request_draft", "우유 사기").commit()
        // A goal extra that differs from the saved draft brings up the prompt. Keep leaves the
        // draft as it is, and replace overwrites it with the goal.
        open("goal" to "빨래하기")
        rule.onNodeWithText("작성 중인 초안이 있어요").assertIsDisplayed()
        rule.tag("keep_draft").performClick()
        rule.tag("goal").assert(hasText("우유 사기"))
        assertEquals("우유 사기", draft("request_draft"))
        open("goal" to "빨래하기")
        rule.tag("replace_draft").performClick()
        rule.onNodeWithText("작성 중인 초안이 있어요").assertDoesNotExist()
        rule.tag("goal").assert(hasText("빨래하기"))
        assertEquals("빨래하기", draft("request_draft"))
    }

    @Test fun followUpOver4000CharactersCannotBeSent() {
        seed(finished("p"))
        open("parent_id" to "p")
        // 4000 characters are still accepted, but the 4001st shows the error and disables run, so
        // the limit of 4000 is inclusive.
        rule.tag("goal").performTextInput("가".repeat(4000))
        rule.tag("run").assertIsEnabled()
        rule.tag("goal").performTextInput("가")
        rule.tag("draft_error").assertIsDisplayed()
        rule.tag("run").assertIsNotEnabled()
    }

    @Test fun panelClosesWhileARunIsActive() {
        service = connectService()
        // With a run active, opening the panel shows a toast and finishes the panel at once.
        service!!.get().beginAfterUi("설정 눌러줘", StandIn.URL, StandIn.TOKEN, null, null, "", null)
        open()
        assertEquals("작업이 진행 중이에요. 밀어서 중지한 뒤 새 요청을 열어주세요.", ShadowToast.getTextOfLatestToast())
        panel!!.onActivity { assertTrue(it.isFinishing) }
    }

    @Test fun followUpOnAnOlderEntryContinuesThatEntry() {
        seed(finished("n"), finished("o"))
        service = connectService()
        open("parent_id" to "o")
        rule.tag("goal").performTextInput("확인 눌러줘")
        rule.tag("run").performClick()
        // The panel is destroyed so the run carries on without it. drive then waits until the
        // service's remote is null.
        panel!!.moveToState(Lifecycle.State.DESTROYED)
        val agent = service!!.get()
        agent.showScreen()
        agent.drive { agent.remote == null }
        // The new entry is first in the newest-first history and names o as its origin. The draft
        // for o is cleared to an empty string, and o gets resumed_by while the newer n does not.
        val entry = History.entries(context).getJSONObject(0)
        assertEquals("o", entry.getString("follow_up_from"))
        assertEquals("", draft("conversation_draft_o"))
        assertEquals(entry.getString("id"), stored("o").getString("resumed_by"))
        assertFalse(stored("n").has("resumed_by"))
    }

    @Test fun latestContinuationFollowsTheChainAndStopsOnACycle() {
        // Each link marks id as continued by next. The chain a to b to c ends at c, which has no
        // resumed_by, while x and y point at each other.
        fun link(id: String, next: String) = record(id, id, "paused", 0, "resumed_by" to next)
        seed(record("c", "c", "completed"), link("b", "c"), link("a", "b"), link("y", "x"), link("x", "y"))
        assertEquals("c", context.latestContinuation(stored("a")))
        // From x the chain goes to y, whose next is x again. The walk stops there and returns y
        // instead of looping.
        assertEquals("y", context.latestContinuation(stored("x")))
    }
}
