/*
 * Reads run history, checks setup, and starts or continues agent runs from ToriActivity screens.
 * runTask and runConversation both go through startRun, which stops at the first failed check with
 * a toast and false. Otherwise it hands the run to AgentService.beginAfterUi and moves this screen
 * aside. openRequest and openConversation open RequestActivity in a new task and send the current
 * task back unless its root is already RequestActivity.
 */
package kr.velvevia.mobileagent

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import org.json.JSONObject

/**
 * Copies the history array into a list so callers can use collection operations.
 */
internal fun Context.readEntries(): List<JSONObject> =
    History.entries(this).let { entries -> List(entries.length()) { entries.getJSONObject(it) } }

/**
 * Follows resumed_by links from record to the end of the chain, and seen stops cycles. For
 * example, A→B→C where C has no resumed_by returns C, a cycle A→B→A stops at B, and a missing B
 * returns B.
 */
internal fun Context.latestContinuation(record: JSONObject): String {
    val entries = readEntries().associateBy { it.optString("id") }
    val seen = mutableSetOf(record.optString("id"))
    var last = record.optString("resumed_by")
    while (
        last.isNotEmpty() && seen.add(last) && entries[last]?.optString("resumed_by").orEmpty()
            .takeIf { it.isNotEmpty() && it !in seen } != null
    ) {
        // getValue cannot throw here because the loop condition already found this id in entries.
        last = entries.getValue(last).optString("resumed_by")
    }
    return last
}

internal fun Context.acceptPairing(intent: Intent) {
    if (!BuildConfig.DEBUG) return
    val edit = History.prefs(this).edit()
    listOf("server", "token").forEach { key ->
        if (intent.hasExtra(key)) {
            edit.putString(key, intent.getStringExtra(key))
            // Each extra is removed after it is copied, so the intent no longer carries it.
            intent.removeExtra(key)
        }
    }
    edit.apply()
}

/**
 * Returns the message for the first unmet setup step, or null when ready; startRun treats any
 * message as a block and opens settings.
 */
internal fun Context.setupHint(): String? {
    if (AgentService.instance == null) return "접근성 서비스를 켜주세요"
    if (History.prefs(this)
            .getString("token", "")
            .isNullOrBlank()
    ) return "웹에서 Google 로그인 후 QR로 연결해주세요"
    // Account email and device id are required only while the server is still the default value.
    if (History.prefs(this).getString("server", "https://agent.example") == "https://agent.example" &&
        (History.prefs(this).getString("account_email", "").isNullOrBlank() ||
            History.prefs(this).getString("device_id", "").isNullOrBlank())
    ) return "웹에서 Google 로그인 후 QR로 다시 연결해주세요"
    return null
}

internal fun entryTime(entry: JSONObject): String {
    val started = entry.optLong("started")
    if (started == 0L) return ""
    var text = History.format("yyyy-MM-dd HH:mm", started)
    val ended = entry.optLong("ended")
    // Duration is in whole seconds, truncated: started 1000 and ended 6500 gives 5, and an end at
    // or before the start adds nothing.
    if (ended > started) text += " · ${(ended - started) / 1000}초"
    return text
}

internal fun ToriActivity.openRequest(goal: String? = null) {
    val intent = Intent(this, RequestActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    goal?.let { intent.putExtra("goal", it) }
    startActivity(intent)
    // 현재 태스크의 루트가 RequestActivity가 아니면 현재 태스크를 뒤로 보낸다.
    if (!taskRootIsRequest()) moveTaskToBack(true)
}

/**
 * Returns false when no app task matches this activity's task id, so callers then send the task
 * back.
 */
private fun ToriActivity.taskRootIsRequest(): Boolean =
    getSystemService(ActivityManager::class.java).appTasks
        .firstOrNull { it.taskInfo?.taskId == taskId }
        ?.taskInfo?.baseIntent?.component?.className == RequestActivity::class.java.name

internal fun ToriActivity.runTask(goal: String, resumeFrom: JSONObject? = null): Boolean =
    startRun(goal, resumeFrom)

internal fun ToriActivity.openConversation(parent: JSONObject, voice: Boolean = false) {
    startActivity(
        Intent(this, RequestActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("parent_id", parent.optString("id"))
            .putExtra(MainActivity.EXTRA_START_VOICE_INPUT, voice)
    )
    if (!taskRootIsRequest()) moveTaskToBack(true)
}

internal fun ToriActivity.runConversation(message: String, parent: JSONObject): Boolean {
    val current = readEntries().firstOrNull { it.optString("id") == parent.optString("id") }
    // Only a listed entry that has not been resumed and allows follow-ups can be continued.
    if (current == null || current.has("resumed_by") || !current.optBoolean("follow_up_available")) {
        Toast.makeText(this, "최신 대화 기록에서 이어서 요청해주세요", Toast.LENGTH_LONG).show()
        return false
    }
    val text = message.trim()
    if (text.isEmpty() || text.length > 4000) {
        Toast.makeText(this, "4000자 이내로 입력해주세요", Toast.LENGTH_LONG).show()
        return false
    }
    // While the entry waits for the user, its original goal is kept and the text is sent only as
    // the user message.
    val goal = if (current.optString("state") == "waiting_user") current.optString("goal") else text
    return startRun(goal, followUpFrom = current, userMessage = text)
}

private fun ToriActivity.startRun(
    goal: String,
    resumeFrom: JSONObject? = null,
    followUpFrom: JSONObject? = null,
    userMessage: String = "",
): Boolean {
    setupHint()?.let { text ->
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
        startActivity(Intent(this, SettingsActivity::class.java))
        return false
    }
    val service = AgentService.instance ?: return false
    if (service.remote != null) {
        Toast.makeText(this, "실행 중인 작업을 먼저 중지해주세요", Toast.LENGTH_LONG).show()
        return false
    }
    val preferences = History.prefs(this)
    // Trailing slashes are trimmed on both sides, so a saved server written with or without one
    // still matches.
    val server = preferences.getString("server", "https://agent.example").orEmpty().trimEnd('/')
    val source = resumeFrom ?: followUpFrom
    if (source != null && source.optString("server").trimEnd('/') != server) {
        Toast.makeText(this, "이 작업을 실행했던 서버로 연결해주세요", Toast.LENGTH_LONG).show()
        return false
    }
    service.beginAfterUi(
        goal = goal,
        server = server,
        token = preferences.getString("token", "").orEmpty(),
        resumeId = resumeFrom?.optString("id"),
        parentId = followUpFrom?.optString("id"),
        userMessage = userMessage,
        conversationId = followUpFrom?.optJSONObject("question")?.optString("conversation_id"),
    )
    // RequestActivity면 태스크째 닫고, 아니면 태스크를 뒤로 보낸다.
    if (this is RequestActivity) finishAndRemoveTask() else moveTaskToBack(true)
    return true
}
