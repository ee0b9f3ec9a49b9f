/*
 * Tests SettingsActivity's turn-limit field, unsaved-changes prompt, practice shortcut and
 * connection status. Values are typed into tagged fields and then checked in History preferences.
 * Back presses go through the activity's back dispatcher so the screen's own back handler runs.
 */
package kr.velvevia.mobileagent

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<SettingsActivity>()

    private val prefs get() = History.prefs(context)

    private fun back() {
        // Actions don't wait for the recomposition that enables BackHandler.
        rule.waitForIdle()
        // Dispatching on the UI thread runs whichever back callback is enabled. The second
        // waitForIdle lets the dialog compose before any assertion.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    @Test fun trimmedMaxTurnsIsSaved() {
        // Surrounding spaces are trimmed before parsing, giving 25. Once saved, the save bar
        // disappears.
        rule.tag("max_turns").performTextReplacement(" 25 ")
        rule.tag("save_execution").performClick()
        assertEquals(25, prefs.getInt("max_turns", 0))
        rule.tag("save_execution").assertDoesNotExist()
    }

    @Test fun outOfRangeOrNonNumericTurnsShowErrorAndKeepSaveBar() {
        // 10001 is one above the allowed maximum of 10000 and abc is not a number. For both, the
        // error appears only after save is pressed, the bar stays, and nothing is written.
        for (value in listOf("10001", "abc")) {
            rule.tag("max_turns").performTextReplacement(value)
            rule.tag("turns_error").assertDoesNotExist()
            rule.tag("save_execution").performClick()
            rule.tag("turns_error").assertTextEquals("0부터 10000까지 입력해주세요")
            rule.tag("save_execution").assertIsDisplayed()
        }
        assertFalse(prefs.contains("max_turns"))
    }

    @Test fun backWithUnsavedChangesCanSaveAndLeave() {
        val activity = rule.activity
        rule.tag("max_turns").performTextReplacement("30")
        back()
        rule.onNodeWithText("저장하지 않은 변경사항이 있어요").assertIsDisplayed()
        rule.onNodeWithText("저장하고 나가기").performClick()
        // Saving from the prompt writes 30 and finishes the activity without starting another
        // screen.
        assertEquals(30, prefs.getInt("max_turns", 0))
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test fun backWithUnsavedChangesCanLeaveWithoutSaving() {
        val activity = rule.activity
        rule.tag("max_turns").performTextReplacement("30")
        back()
        rule.onNodeWithText("저장 안 함").performClick()
        assertFalse(prefs.contains("max_turns"))
        assertTrue(activity.isFinishing)
    }

    @Test fun practiceOpensDemoRequest() {
        val activity = rule.activity
        rule.onNodeWithText("토리와 연습해보기").performScrollTo().performClick()
        val request = shadowOf(context).nextStartedActivity
        assertEquals(RequestActivity::class.java.name, request.component?.className)
        // The practice entry opens the request panel with a fixed demo goal and closes Settings.
        assertEquals("데모 식단 앱을 열고 오늘 점심과 오후 간식을 알려줘", request.getStringExtra("goal"))
        assertTrue(activity.isFinishing)
    }

    @Test fun connectedOnlyWithTokenAccountAndDeviceReadOnResume() {
        prefs.edit().putString("token", "t").putString("account_email", "tori@example.com").commit()
        // Going through CREATED to RESUMED makes the screen re-read preferences. With a token and
        // an email but no device_id, it still reports not connected.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        rule.tag("connection_status").assertTextEquals("아직 연결하지 않았어요")
        prefs.edit().putString("device_id", "device-1").commit()
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        // Adding device_id completes the three required values, so the status and the account now
        // show.
        rule.tag("connection_status").assertTextEquals("연결됨")
        rule.tag("connected_account").assertTextEquals("tori@example.com")
    }
}
