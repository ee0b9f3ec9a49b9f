package kr.velvevia.mobileagent

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.json.JSONObject

/**
 * Every edit is saved at once, so the draft survives leaving the screen and is shared with the
 * request panel, which uses the same key.
 */
internal fun updateMessage(prefs: SharedPreferences, draftKey: String, message: MutableState<String>, text: String) {
    message.value = text
    prefs.edit().putString(draftKey, text).apply()
}

class ResultActivity : ToriActivity() {
    private var entry by mutableStateOf<JSONObject?>(null)
    private val message = mutableStateOf("")
    private var shownId: String? = null

    /**
     * refresh() writes Compose state, so it runs on the UI thread. The listener is kept in a field
     * because SharedPreferences holds listeners only weakly.
     */
    private val changes = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        runOnUiThread { refresh() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the first refresh so no change is missed; unregistered in onDestroy.
        History.prefs(this).registerOnSharedPreferenceChangeListener(changes)
        refresh()
        setContent { ToriTheme { Screen() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // refresh() reads the id from `intent`, so the new one must replace the old one first.
        setIntent(intent)
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // The draft is reread because the request panel may have changed it meanwhile.
        refresh(reloadDraft = true)
    }

    override fun onDestroy() {
        History.prefs(this).unregisterOnSharedPreferenceChangeListener(changes)
        super.onDestroy()
    }

    private fun refresh(reloadDraft: Boolean = false) {
        val id = intent.getStringExtra(MainActivity.EXTRA_RESULT_ID).orEmpty()
        entry = readEntries().firstOrNull { it.optString("id") == id }
        // The draft is not reread on every history change, which would fight the text being typed.
        if (reloadDraft || id != shownId) {
            shownId = id
            message.value = History.prefs(this).getString("conversation_draft_$id", "").orEmpty()
        }
    }

    private fun openLatest(record: JSONObject) {
        startActivity(Intent(this, ResultActivity::class.java).putExtra(MainActivity.EXTRA_RESULT_ID, latestContinuation(record)))
        finish()
    }

    @Composable
    private fun Screen() {
        val record = entry
        ToriScreen {
            Column(Modifier.fillMaxSize()) {
                ToriTitleRow(
                    "작업 결과",
                    Modifier.padding(horizontal = ToriSpace.page, vertical = ToriSpace.lg),
                    leading = { ToriIconButton("뒤로", R.drawable.ic_back, ::finish, Modifier.uiId("back")) },
                )
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = ToriSpace.page),
                    verticalArrangement = Arrangement.spacedBy(ToriSpace.lg),
                ) {
                    if (record == null) {
                        ToriCard(Modifier.fillMaxWidth().uiId("missing_result")) {
                            Text("기록을 찾을 수 없어요", style = MaterialTheme.typography.titleMedium)
                            Text(
                                "삭제되었거나 오래되어 목록에서 빠진 기록이에요. 기록 화면에서 다시 골라주세요.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    } else {
                        Details(record)
                    }
                    Spacer(Modifier.height(ToriSpace.lg))
                }
            }
        }
    }

    @Composable
    private fun Details(record: JSONObject) {
        val state = record.optString("state")
        ToriCard(Modifier.fillMaxWidth()) {
            Text(record.optString("goal"), Modifier.uiId("result_goal"), style = MaterialTheme.typography.titleMedium)
            ToriRecordMeta(state, entryTime(record))
            Text(record.optString("result").ifEmpty { "아직 결과가 없어요" }, Modifier.uiId("result_text"))
        }
        // A continued record is no longer the end of its conversation, so it only points onward.
        if (record.has("resumed_by")) {
            ToriButton(
                "최신 이어진 기록 보기",
                { openLatest(record) },
                Modifier.fillMaxWidth().uiId("latest_continuation"),
                icon = R.drawable.ic_chevron,
            )
        } else {
            if (state == "paused") ToriButton(
                "이어서 실행",
                { runTask(record.optString("goal"), resumeFrom = record) },
                Modifier.fillMaxWidth().uiId("resume"),
                icon = R.drawable.ic_play,
            )
            if (state == "waiting_user" || record.optBoolean("follow_up_available")) Reply(record)
        }
        Timeline(record)
        val dialogue = record.optJSONArray("dialogue")
        if (dialogue != null && dialogue.length() > 0) {
            ToriSectionHeading("대화")
            ToriCard(Modifier.fillMaxWidth().uiId("dialogue")) {
                for (i in 0 until dialogue.length()) {
                    val line = dialogue.optJSONObject(i) ?: JSONObject()
                    Column(verticalArrangement = Arrangement.spacedBy(ToriSpace.xs)) {
                        Text(
                            if (line.optString("role") == "user") "나" else "토리",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(line.optString("text"), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }

    @Composable
    private fun Reply(record: JSONObject) {
        val prefs = History.prefs(this)
        val draftKey = "conversation_draft_${record.optString("id")}"
        ToriCard(Modifier.fillMaxWidth()) {
            ToriField(
                if (record.optString("state") == "waiting_user") "답변" else "추가 요청",
                message.value,
                { updateMessage(prefs, draftKey, message, it) },
                Modifier.uiId("message"),
                singleLine = false,
            )
            ToriButton(
                "보내기",
                // The draft is cleared only once the run has really started.
                { if (runConversation(message.value, record)) updateMessage(prefs, draftKey, message, "") },
                Modifier.fillMaxWidth().uiId("send_message"),
                enabled = message.value.isNotBlank(),
                icon = R.drawable.ic_play,
            )
            ToriButton(
                "음성으로 답하기",
                { openConversation(record, voice = true) },
                Modifier.fillMaxWidth().uiId("answer_voice"),
                secondary = true,
                icon = R.drawable.ic_mic,
            )
        }
    }

    @Composable
    private fun Timeline(record: JSONObject) {
        val timeline = History.timeline(record)
        if (timeline.length() > 0) {
            ToriSectionHeading("진행 과정")
            ToriCard(Modifier.fillMaxWidth().uiId("timeline")) {
                for (i in 0 until timeline.length()) Step(timeline.optJSONObject(i) ?: JSONObject())
            }
        }
    }

    @Composable
    private fun Step(item: JSONObject) {
        val kind = item.optString("kind")
        // Older records fall back to their progress list, whose notes carry no kind.
        if (kind == "progress" || kind.isEmpty()) {
            Text(item.optString("text"), style = MaterialTheme.typography.bodyMedium)
        } else {
            val status = when (item.optString("state")) {
                "running" -> " · 진행 중"
                "completed" -> " · 완료"
                "failed" -> " · 실패"
                "interrupted" -> " · 중단됨"
                else -> ""
            }
            val total = item.optInt("total")
            val count = if (total > 1) " · ${item.optInt("completed")}/$total" else ""
            Column(verticalArrangement = Arrangement.spacedBy(ToriSpace.xs)) {
                Text(History.actionLabel(kind) + status + count, style = MaterialTheme.typography.titleSmall)
                val detail = item.optString("text")
                if (detail.isNotEmpty()) Text(
                    detail,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
