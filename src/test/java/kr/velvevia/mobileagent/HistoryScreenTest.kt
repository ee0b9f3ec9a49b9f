package kr.velvevia.mobileagent

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HistoryScreenTest {
    init { seed(record("a", "오늘 식단 알려줘", "completed")) }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun showsEntryWithLabelAndStartTime() {
        rule.onNodeWithText("오늘 식단 알려줘").assertIsDisplayed()
        rule.onNodeWithText("완료 · ${History.format("yyyy-MM-dd HH:mm", 1_700_000_000_000)}").assertIsDisplayed()
    }
}
