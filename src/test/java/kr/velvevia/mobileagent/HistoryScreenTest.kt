/*
 * Drives the history list that MainActivity shows, using six seeded entries with a spread of
 * states and start times. Each test opens onto that list. Tests find nodes by text or tag, compare
 * on-screen positions to check order, and read the next started activity to see where a tap leads.
 */
package kr.velvevia.mobileagent

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HistoryScreenTest {
    /**
     * Runs at construction, before the rule starts MainActivity for each test. Start times drop by
     * 100,000 ms from w to a, so the list is already newest first, as seed expects.
     */
    init {
        seed(
            record("w", "점심 메뉴 골라줘", "waiting_user", 1_700_000_500_000, "result" to "어느 식당이요?"),
            record("r", "사진 보내줘", "running", 1_700_000_400_000),
            record("p", "메일 정리해줘", "paused", 1_700_000_300_000),
            record("q", "알람 맞춰줘", "paused", 1_700_000_200_000, "resumed_by" to "x"),
            record("f", "택시 불러줘", "failed", 1_700_000_100_000),
            record("a", "오늘 식단 알려줘", "completed", 1_700_000_000_000, "result" to "샐러드"),
        )
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun text(text: String) = rule.onNodeWithText(text)

    /**
     * Top edge of the node's bounds in the root; a smaller value means the node sits higher on
     * screen.
     */
    private fun top(text: String) = text(text).fetchSemanticsNode().boundsInRoot.top

    private fun assertOpened(activity: Class<*>, resultId: String? = null) {
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(activity.name, intent.component?.className)
        assertEquals(resultId, intent.getStringExtra("result_id"))
    }

    @Test fun showsEntriesNewestFirstWithLabelAndStartTime() {
        // The label joins the state's display text with the start time formatted by
        // History.format; here that is entry w at 1_700_000_500_000 ms.
        text("답변 대기 · ${History.format("yyyy-MM-dd HH:mm", 1_700_000_500_000)}").assertIsDisplayed()
        assertTrue(top("점심 메뉴 골라줘") < top("사진 보내줘"))
    }

    @Test fun staleRunningEntryIsCancelledOnResume() {
        // Entry r was seeded as running but no service is connected in this test, so the screen
        // rewrites it as cancelled when it resumes and shows it as stopped.
        assertEquals("cancelled", stored("r").getString("state"))
        text("중지됨 · ${History.format("yyyy-MM-dd HH:mm", 1_700_000_400_000)}").assertIsDisplayed()
        text("지금 토리가 작업하고 있어요").assertDoesNotExist()
    }

    @Test fun searchMatchesGoalOrResultAndClears() {
        // All six seeded records are counted. Searching 샐러드 matches entry a only through its
        // result field, not its goal.
        text("6개의 기록").assertIsDisplayed()
        rule.tag("history_search").performTextInput("샐러드")
        text("1개의 기록").assertIsDisplayed()
        text("오늘 식단 알려줘").assertIsDisplayed()
        text("택시 불러줘").assertDoesNotExist()
        rule.tag("clear_search").performClick()
        text("6개의 기록").assertIsDisplayed()
    }

    @Test fun filtersNarrowToResumableOrFailedAndResetShowsAll() {
        // Of the two paused entries only p counts as resumable, because q already has resumed_by
        // set. The failed-or-stopped filter then finds f, plus r, which was cancelled on resume.
        text("이어하기").performClick()
        text("1개의 기록").assertIsDisplayed()
        text("메일 정리해줘").assertIsDisplayed()
        text("알람 맞춰줘").assertDoesNotExist()
        text("실패·중지").performClick()
        text("2개의 기록").assertIsDisplayed()
        text("택시 불러줘").assertIsDisplayed()
        text("사진 보내줘").assertIsDisplayed()
        rule.tag("history_search").performTextInput("없는 기록")
        text("조건에 맞는 기록이 없어요").assertIsDisplayed()
        rule.tag("reset_search").performClick()
        text("6개의 기록").assertIsDisplayed()
    }

    @Test fun emptyHistoryInvitesFirstRequest() {
        // Overwrites the seed with an empty list after launch. waitForIdle lets the screen pick up
        // the change before the assertions run.
        seed()
        rule.waitForIdle()
        text("첫 번째 일을 맡겨보세요").assertIsDisplayed()
        rule.tag("reset_search").assertDoesNotExist()
    }

    @Test fun legacyResultIsMigratedOnceAsSavedEntry() {
        // With history removed and only the legacy result key left, the screen turns that key into
        // one saved entry and writes a history key, so the migration cannot run again.
        History.prefs(context).edit().remove("history").putString("result", "어제 결과").commit()
        rule.waitForIdle()
        text("이전 실행 결과").assertIsDisplayed()
        rule.onNodeWithText("저장됨 · ", substring = true).assertIsDisplayed()
        assertEquals(1, History.entries(context).length())
        assertTrue(History.prefs(context).contains("history"))
    }

    @Test fun setupHintWaitingCardAndEntriesOpenTheirScreens() {
        text("접근성 서비스를 켜주세요").assertIsDisplayed()
        rule.tag("settings").performClick()
        assertOpened(SettingsActivity::class.java)
        text("토리가 답변을 기다리고 있어요").assertIsDisplayed()
        rule.tag("answer_pending").performClick()
        assertOpened(ResultActivity::class.java, "w")
        text("사진 보내줘").performClick()
        assertOpened(ResultActivity::class.java, "r")
    }

    @Test fun bottomButtonPrefersRunningTaskThenDraftThenNewRequest() {
        // The bottom button opens a new request at first. Once request_draft exists it offers to
        // continue the draft, and a running entry takes priority over both.
        text("새 요청").performClick()
        assertOpened(RequestActivity::class.java)
        History.prefs(context).edit().putString("request_draft", "초안").commit()
        rule.waitForIdle()
        text("요청 계속 작성").assertIsDisplayed()
        seed(record("n", "음악 틀어줘", "running"))
        rule.waitForIdle()
        text("지금 토리가 작업하고 있어요").assertIsDisplayed()
        text("진행 중인 작업 보기").performClick()
        assertOpened(ResultActivity::class.java, "n")
    }
}
