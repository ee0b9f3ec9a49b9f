/*
 * Shows a bottom-sheet activity for writing a new request, or a follow-up to an existing history
 * entry when a parent id is given. The text being written is kept in Compose state fields on the
 * activity. It is saved to History prefs under a key that depends on the parent, so each
 * conversation keeps its own draft. Lifecycle callbacks load the draft, persist it and refresh the
 * hint, parent entry and notification state. Screen reads those fields to render the editor, the
 * voice input and the run button. A prefs change listener and onResume re-run refresh, and
 * onResume also bumps panelSession to rebuild the screen.
 */
package kr.velvevia.mobileagent

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import org.json.JSONObject

class RequestActivity : ToriActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        acceptPairing(intent)
        // A saved bundle wins over the intent extra, so a recreated activity keeps the
        // conversation it showed; a missing extra becomes empty, which means a new request.
        parentId = savedInstanceState?.getString("parent_id") ?: intent.getStringExtra("parent_id").orEmpty()
        if (savedInstanceState != null) {
            // Only the text is saved, so the cursor is put back at the end, and a pending
            // replacement offer is restored along with it.
            draft = savedInstanceState.getString("draft").orEmpty().let { TextFieldValue(it, TextRange(it.length)) }
            replacementDraft = savedInstanceState.getString("replacement_draft")
        } else {
            loadDraft(intent.getStringExtra("goal"))
        }
        // The goal extra is consumed here so this intent does not offer it again.
        intent.removeExtra("goal")
        // Stores whatever loadDraft chose under the current key; when a replacement is pending
        // this rewrites the saved text unchanged.
        saveDraft()
        // Every write to History prefs, including this activity's own saveDraft calls, re-runs
        // refresh; onDestroy removes the listener.
        History.prefs(this).registerOnSharedPreferenceChangeListener(changes)
        // Runs before setContent so the first frame already has the hint, parent and notification
        // state.
        refresh()
        // Each resume starts a new panel session, which resets the screen's remembered state.
        setContent { ToriTheme { key(panelSession) { Screen() } } }
    }

    override fun onNewIntent(intent: Intent) {
        // Saving before parentId changes stores the current text under the old draft key; after
        // the next line it would go to the new conversation's key instead.
        saveDraft()
        super.onNewIntent(intent)
        setIntent(intent)
        acceptPairing(intent)
        // Unlike onCreate, there is no saved bundle here, so the new intent's parent id always
        // replaces the old one.
        parentId = intent.getStringExtra("parent_id").orEmpty()
        voice?.dismiss()
        loadDraft(intent.getStringExtra("goal"))
        intent.removeExtra("goal")
        saveDraft()
        refresh()
    }

    override fun onResume() {
        super.onResume()
        refresh()
        // Changing panelSession changes the key around Screen, so its remembered values such as
        // the expanded flags start fresh on each resume.
        panelSession += 1
        // While the service reports a remote run, this sheet refuses to open; close also saves the
        // draft before finishing the task.
        if (AgentService.instance?.remote != null) {
            Toast.makeText(this, "작업이 진행 중이에요. 밀어서 중지한 뒤 새 요청을 열어주세요.", Toast.LENGTH_LONG).show()
            close()
            return
        }
        if (intent.getBooleanExtra(MainActivity.EXTRA_START_VOICE_INPUT, false)) {
            // The flag is removed before listening so a later resume of the same intent does not
            // start the microphone again.
            intent.removeExtra(MainActivity.EXTRA_START_VOICE_INPUT)
            listen()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("draft", draft.text)
        outState.putString("parent_id", parentId)
        outState.putString("replacement_draft", replacementDraft)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        voice?.dismiss()
        // Leaving the screen ends any voice session and persists the text, so the draft survives
        // even if the activity is later destroyed.
        saveDraft()
        super.onStop()
    }

    override fun onDestroy() {
        History.prefs(this).unregisterOnSharedPreferenceChangeListener(changes)
        super.onDestroy()
    }

    /**
     * For example, an empty parentId gives "request_draft" and parent "abc" gives
     * "conversation_draft_abc", keeping a separate draft per conversation.
     */
    private fun draftKey() = if (parentId.isEmpty()) "request_draft" else "conversation_draft_$parentId"

    private fun saveDraft() = History.prefs(this).edit().putString(draftKey(), draft.text).apply()

    /**
     * Decides between the saved draft and a requested goal. With no parent, saved "A" and
     * requested "B", the draft stays "A" and "B" becomes replacementDraft for the dialog. A blank
     * saved draft or a null request means no dialog, and the text is requested or, failing that,
     * saved. With a parent, a non-null request always replaces the saved text.
     */
    private fun loadDraft(requested: String?) {
        val saved = History.prefs(this).getString(draftKey(), "").orEmpty()
        // A new request that differs from an existing draft is offered as a replacement instead of overwriting it.
        replacementDraft = if (parentId.isEmpty() && requested != null && saved.isNotBlank() && requested != saved) requested else null
        val text = if (replacementDraft != null) saved else requested ?: saved
        draft = TextFieldValue(text, TextRange(text.length))
        // Voice result messages belong to the previous text, so they are cleared whenever a draft
        // is loaded.
        voiceFinished = false
        voiceError = null
    }

    private fun refresh() {
        hint = setupHint()
        val entries = readEntries()
        // parent is null when no entry's id matches, which Screen treats as a conversation that
        // cannot be continued.
        parent = entries.firstOrNull { it.optString("id") == parentId }
        notifications = getSystemService(NotificationManager::class.java).areNotificationsEnabled()
    }

    /**
     * Shows the system permission dialog only when the permission is missing and either it was
     * never asked for or a rationale may be shown. That is the state in which the system can still
     * show the dialog. Otherwise, including when the permission is granted but notifications are
     * off, it opens the app's notification settings. The "asked_" flag in prefs records the first
     * request.
     */
    internal fun enableNotifications() {
        val permission = Manifest.permission.POST_NOTIFICATIONS
        val prefs = History.prefs(this)
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED &&
            (!prefs.getBoolean("asked_$permission", false) || shouldShowRequestPermissionRationale(permission))
        ) {
            prefs.edit().putBoolean("asked_$permission", true).apply()
            notificationPermission.launch(permission)
        } else startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
    }

    /**
     * Starts one voice session at a time; an open session makes this a no-op. Without RECORD_AUDIO
     * it either asks for it or, after an earlier request that no longer allows a rationale, marks
     * the microphone denied and opens the app details settings. The permission callback calls
     * listen again once it is granted.
     */
    private fun listen() {
        if (voice?.closed == false) return
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            val permission = Manifest.permission.RECORD_AUDIO
            val prefs = History.prefs(this)
            if (prefs.getBoolean("asked_$permission", false) && !shouldShowRequestPermissionRationale(permission)) {
                microphoneDenied = true
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                return
            }
            prefs.edit().putBoolean("asked_$permission", true).apply()
            microphone.launch(permission)
            return
        }
        // The transcript is appended to the text as it was when listening began, trailing spaces
        // removed.
        val base = draft.text.trimEnd()
        voiceFinished = false
        voiceError = null
        microphoneDenied = false
        // Each callback rebuilds from the same base, so a later transcript replaces an earlier one
        // instead of piling up: base "buy milk" with "and eggs" gives "buy milk and eggs", and an
        // empty base gives just the transcript.
        voice = VoiceInput.open(this, { voiceError = it }) { transcript ->
            val merged = listOf(base, transcript).filter { it.isNotEmpty() }.joinToString(" ")
            draft = TextFieldValue(merged, TextRange(merged.length))
            // A blank transcript does not count as a finished result, so the default hint stays.
            voiceFinished = transcript.isNotBlank()
            saveDraft()
        }
    }

    /**
     * Used by the sheet's dismiss, the close and history buttons and the busy check in onResume;
     * the draft is always saved first.
     */
    fun close() {
        saveDraft()
        finishAndRemoveTask()
    }

    /**
     * Both launchers are registered as field initializers, so they exist before the activity
     * starts, as the result API requires.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { refresh() }
    /**
     * A grant restarts listen, which now passes the permission check; a refusal switches the hint
     * to the typed-input message and shows the settings action.
     */
    private val microphone = registerForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        if (allowed) listen() else microphoneDenied = true
    }

    private var panelSession by mutableIntStateOf(0)
    private var draft by mutableStateOf(TextFieldValue(""))
    private var voice by mutableStateOf<VoiceInput?>(null)
    private var hint by mutableStateOf<String?>(null)
    private var voiceFinished by mutableStateOf(false)
    private var microphoneDenied by mutableStateOf(false)
    private var voiceError by mutableStateOf<String?>(null)
    /**
     * A non-null value shows the replacement dialog at the end of Screen.
     */
    private var replacementDraft by mutableStateOf<String?>(null)
    private var notifications by mutableStateOf(true)
    private var parentId by mutableStateOf("")
    private var parent by mutableStateOf<JSONObject?>(null)
    private val changes = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> runOnUiThread { refresh() } }

    @Composable private fun Screen() {
        val keyboard = LocalSoftwareKeyboardController.current
        val focus = LocalFocusManager.current
        val draftFocus = remember { FocusRequester() }
        var expanded by rememberSaveable { mutableStateOf(false) }
        // Keyed by parentId so switching to another conversation collapses its context again.
        var contextExpanded by rememberSaveable(parentId) { mutableStateOf(false) }
        val active = voice?.takeIf { !it.closed }
        // The 4000-character limit applies only to follow-ups and counts trimmed text, so 4001
        // characters plus spaces is too long but 4000 plus spaces is not.
        val tooLong = parentId.isNotEmpty() && draft.text.trim().length > 4000
        // Any enlarged font scale drops the portrait and uses the compact icon button for voice.
        val lockedLayout = LocalDensity.current.fontScale > 1f
        // The keyboard counts as visible whenever the IME inset has a bottom height, which shrinks
        // the field and hides the notification note.
        val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
        ToriSheet(::close) {
            Column(verticalArrangement = Arrangement.spacedBy(ToriSpace.sm)) {
                // The title is "new request" without a parent, "answer" when the parent waits for
                // the user, and "continue request" otherwise.
                ToriTitleRow(
                    if (parentId.isEmpty()) "새 요청" else if (parent?.optString("state") == "waiting_user") "답변하기" else "이어서 요청",
                    Modifier,
                    { if (!lockedLayout) ToriPortrait(ToriSpace.touch) },
                    {
                        ToriIconButton("기록", R.drawable.ic_history, {
                            startActivity(Intent(this@RequestActivity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            close()
                        }, Modifier.uiId("records"))
                        ToriIconButton("닫기", R.drawable.ic_close, ::close, Modifier.uiId("close_request"))
                    },
                )
                if (!keyboardVisible) Text(
                    if (notifications) "완료하면 알림으로 알려드려요" else "결과는 기록에서 확인할 수 있어요",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(ToriSpace.lg),
            ) {
                // A parent waiting on the user shows its result, meaning the question being
                // answered; other parents show their original goal.
                if (parentId.isNotEmpty()) {
                    val entry = parent
                    Text(
                        if (entry?.optString("state") == "waiting_user") entry.optString("result")
                        else entry?.optString("goal").orEmpty(),
                        modifier = Modifier.uiId("conversation_context"),
                        maxLines = if (contextExpanded) Int.MAX_VALUE else 3,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    ToriTextAction(
                        if (contextExpanded) "연결된 요청 접기" else "연결된 요청 펼치기",
                        { contextExpanded = !contextExpanded },
                        Modifier.uiId("expand_context"),
                        icon = if (contextExpanded) R.drawable.ic_expand_less else R.drawable.ic_expand_more,
                    )
                    // The same two conditions make canRun false, so this message explains why the
                    // run button is disabled.
                    if (parent == null || parent?.has("resumed_by") == true) Text(
                        "최신 대화 기록에서 이어서 요청해주세요", color = MaterialTheme.colorScheme.error,
                    )
                }
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    val entry = parent

                    // The trailing spacer keeps typed text clear of the expand and clear actions
                    // laid over the field's right edge. Focusing the field ends voice input. Line
                    // limits follow space: with the keyboard up, 1 to 3 lines, or 2 with a large
                    // font; otherwise 3 to 5 lines, or 8 to 12 when expanded.
                    OutlinedTextField(
                        value = draft, modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = ToriSpace.touch * 2 + ToriSpace.section)
                            .uiId("goal")
                            .focusRequester(draftFocus)
                            .onFocusChanged { if (it.isFocused) voice?.dismiss() },
                        onValueChange = { voice?.dismiss();draft = it; voiceFinished = false; voiceError = null; saveDraft() },
                        label = { Text(if (parentId.isEmpty()) "할 일" else if (entry?.optString("state") == "waiting_user") "답변" else "추가 요청") },
                        placeholder = { Text(if (parentId.isEmpty()) "예: 키즈노트에서 오늘 식단을 알려줘" else "말하거나 직접 입력하세요") },
                        trailingIcon = { Spacer(Modifier.width(ToriSpace.touch)) },
                        isError = tooLong,
                        maxLines = if (keyboardVisible) (if (lockedLayout) 2 else 3) else if (expanded) 12 else 5,
                        minLines = if (keyboardVisible) 1 else if (expanded) 8 else 3,
                        shape = MaterialTheme.shapes.small,
                    )
                    ToriFieldAction(
                        if (expanded) "간단히 보기" else "넓게 편집", if (expanded) R.drawable.ic_collapse else R.drawable.ic_expand, { expanded = !expanded },
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = ToriSpace.md, end = ToriSpace.xs)
                            .uiId("expand_draft"),
                    )
                    // Clearing moves focus back to the field and shows the keyboard so typing can
                    // begin at once; it is disabled on an empty draft.
                    ToriFieldAction(
                        "내용 지우기", R.drawable.ic_clear, {
                            voice?.dismiss()
                            draft = TextFieldValue("")
                            voiceFinished = false; saveDraft(); draftFocus.requestFocus(); keyboard?.show()
                        }, Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = ToriSpace.xs, bottom = ToriSpace.xs)
                            .uiId("clear_draft"), enabled = draft.text.isNotEmpty(),
                    )
                }
                // Reports the trimmed length, the same count that sets tooLong.
                if (tooLong) Text(
                    "4000자 이내로 입력해주세요 (${draft.text.trim().length}자)", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.uiId("draft_error"),
                )
                // The indicator animates only while the session is listening or speaking; during
                // other phases only its status title changes.
                if (active != null) Row(
                    horizontalArrangement = Arrangement.spacedBy(ToriSpace.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    VoiceActivity(
                        active.phase == VoicePhase.LISTENING || active.phase == VoicePhase.SPEAKING, active.level,
                    )
                    Column(
                        modifier = Modifier.weight(1F),
                        verticalArrangement = Arrangement.spacedBy(ToriSpace.xs)
                    ) {
                        Text(
                            active.phase.title, modifier = Modifier
                                .uiId("voice_status")
                                .semantics { liveRegion = LiveRegionMode.Polite }, style = MaterialTheme.typography.titleSmall)
                        Text(
                            "문장을 누르면 직접 편집할 수 있어요.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                } else Text(
                    when {
                        // Priority order: a denied microphone hides any voice error, an error
                        // hides the finished message, and the default hint shows last.
                        microphoneDenied -> "마이크 권한이 없어도 직접 입력할 수 있어요. 음성 입력은 권한을 허용한 뒤 사용할 수 있어요."
                        voiceError != null -> voiceError.orEmpty()
                        voiceFinished -> "인식한 내용을 확인하고, 문장을 눌러 수정해주세요."
                        else -> "말하거나 직접 입력하세요. 닫아도 초안은 남아 있어요."
                    },
                    modifier = Modifier.uiId("draft_hint"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                )
                if (microphoneDenied) ToriTextAction(
                    "마이크 권한 설정", {
                        startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$packageName")
                            )
                        )
                    }, icon = R.drawable.ic_chevron
                )
                // Shown only while refresh finds notifications disabled; enableNotifications'
                // permission callback refreshes this flag.
                if (!notifications) ToriTextAction(
                    "결과 알림 켜기",
                    ::enableNotifications,
                    Modifier.uiId("enable_notifications"),
                    icon = R.drawable.ic_chevron
                )
                // hint comes from setupHint in refresh and links to the settings screen.
                hint?.let { message -> ToriTextAction("$message · 설정하기", {
                    startActivity(Intent(this@RequestActivity, SettingsActivity::class.java))
                }, icon = R.drawable.ic_chevron) }
            }
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(ToriSpace.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val voiceLabel = if (active != null) "음성 마치기" else "음성 입력"
                // Clears focus first so the field's focus listener does not dismiss the session
                // being started. The same button ends an open session or starts a new one.
                val chooseVoice = {
                    focus.clearFocus()
                    keyboard?.hide()
                    if (active != null) active.finish() else listen()
                }
                val voiceTag = if (active != null) "voice_done" else "voice"
                // Both variants are disabled while the session is finishing, so finish cannot be
                // pressed twice.
                if (keyboardVisible || lockedLayout) ToriIconButton(
                    voiceLabel, R.drawable.ic_mic, chooseVoice,
                    Modifier.uiId(voiceTag), enabled = active?.finishing != true,
                ) else ToriButton(
                    voiceLabel, chooseVoice,
                    Modifier
                        .weight(1F)
                        .fillMaxHeight()
                        .uiId(voiceTag), icon = R.drawable.ic_mic, secondary = true, enabled = active?.finishing != true,
                )
                val runLabel = if (parentId.isEmpty()) "실행" else "보내기"
                // A new request sends trimmed text, while a follow-up sends the raw text and needs
                // a parent; without one, started is false and the draft is kept.
                val submit: () -> Unit = {
                    focus.clearFocus()
                    keyboard?.hide()
                    val started = if (parentId.isEmpty()) runTask(draft.text.trim())
                    else parent?.let { runConversation(draft.text, it) } == true
                    // A started run has taken the text, so it is no longer kept as a draft.
                    if (started) { draft = TextFieldValue(""); saveDraft() }
                }
                // A follow-up needs a parent marked follow_up_available and not yet resumed. For
                // example, a blank draft, an open voice session or an over-long follow-up each
                // disable the button.
                val canRun = draft.text.isNotBlank() && !tooLong && active == null &&
                    (parentId.isEmpty() || parent?.optBoolean("follow_up_available") == true && parent?.has("resumed_by") == false)
                ToriButton(
                    runLabel,
                    submit,
                    Modifier
                        .weight(1F)
                        .fillMaxHeight()
                        .uiId("run"),
                    false,
                    enabled = canRun,
                    icon = R.drawable.ic_play,
                )
            }
        }
        // Dismissing or keeping leaves the existing draft, which is already saved; only replacing
        // writes the new text and saves it.
        replacementDraft?.let { replacement ->
            AlertDialog(
                onDismissRequest = { replacementDraft = null },
                confirmButton = {
                    ToriTextAction("새 요청으로 바꾸기", {
                        draft = TextFieldValue(replacement, TextRange(replacement.length))
                        replacementDraft = null
                        saveDraft()
                    }, Modifier.uiId("replace_draft"))
                },
                modifier = Modifier.semantics { testTagsAsResourceId = true },
                dismissButton = {
                    ToriTextAction("기존 초안 계속", { replacementDraft = null }, Modifier.uiId("keep_draft"))
                },
                title = { Text("작성 중인 초안이 있어요") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(ToriSpace.md)) {
                        Text("기존 초안을 계속 작성하거나 새로 고른 요청으로 바꿀 수 있어요.")
                        Text("새 요청: $replacement", maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                },
            )
        }
    }
}
