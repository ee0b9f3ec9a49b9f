/*
 * Shows the app's settings screen: whether the device is paired, whether three permissions are
 * granted, and an editable limit on execution turns. The activity keeps its values in Compose
 * state fields, so writing a field redraws the screen. `refreshPermissions` reloads pairing and
 * permission values from preferences and the system on create, on every resume and after each
 * permission dialog returns. The turn limit is held as a text draft beside the saved number, and
 * the two are compared to decide whether leaving must first ask the user about unsaved changes.
 * The draft survives activity recreation through the instance state bundle.
 */
package kr.velvevia.mobileagent

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

class SettingsActivity : ToriActivity() {
    /**
     * Set only by `refreshPermissions`, from three stored preference values.
     */
    private var paired by mutableStateOf(false)
    private var account by mutableStateOf("")
    /**
     * Text the user is editing. `savedTurns` is the value last written to preferences, and
     * comparing the two yields `dirty` in `Screen`.
     */
    private var maxTurns by mutableStateOf("100")
    private var savedTurns by mutableIntStateOf(100)
    /**
     * Null means the draft has no error. It is set by `saveExecution` and cleared on every
     * keystroke in the field.
     */
    private var turnsError: String? by mutableStateOf(null)
    private var accessibility by mutableStateOf(false)
    private var microphone by mutableStateOf(false)
    private var notifications by mutableStateOf(false)
    /**
     * Registered when the activity is constructed, because launchers must be registered before the
     * activity starts. The callback refreshes every state field whatever the grant result was.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { refreshPermissions() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedTurns = History.prefs(this).getInt("max_turns", 100)
        // A saved draft takes precedence over the stored value. For example, if 100 is stored and
        // the user typed "250" before a rotation, the field comes back as "250" and the screen
        // still counts as dirty.
        maxTurns = savedInstanceState?.getString("max_turns_draft") ?: savedTurns.toString()
        refreshPermissions()
        setContent {
            ToriTheme {
                Screen()
            }
        }
    }

    /**
     * The user may come back from system pages such as accessibility, app details or pairing
     * having changed something, so every resume re-reads the state.
     */
    override fun onResume() {
        super.onResume()
        refreshPermissions()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the draft text is saved here; `savedTurns` is reloaded from preferences in
        // `onCreate`.
        outState.putString("max_turns_draft", maxTurns)
        super.onSaveInstanceState(outState)
    }

    private fun refreshPermissions() {
        // `orEmpty` turns a null preference into "" so `account` is never null.
        account = History.prefs(this).getString("account_email", "").orEmpty()
        // Pairing counts only when token, account email and device id are all non-blank; any one
        // missing shows the screen as unpaired.
        paired = !History.prefs(this).getString("token", "").isNullOrBlank() &&
            account.isNotBlank() &&
            !History.prefs(this).getString("device_id", "").isNullOrBlank()
        // Accessibility is shown as on exactly when `AgentService.instance` is non-null.
        accessibility = AgentService.instance != null
        microphone = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Reads the app-level notification switch, which can differ from the runtime permission
        // checked in `notificationSettings`.
        notifications = getSystemService(NotificationManager::class.java).areNotificationsEnabled()
    }

    private fun appSettings() {
        // Opens the system details page for this package, where the user can change permissions
        // the app can no longer request.
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
    }

    /**
     * Validates and stores the turn limit, returning whether it was saved. Input is trimmed and
     * must parse to an integer from 0 to 10000 inclusive. For example, " 250 " is stored as 250,
     * while "abc", "-1" or "10001" set `turnsError` and return false without writing anything.
     */
    private fun saveExecution(): Boolean {
        val value = maxTurns.trim().toIntOrNull()
        turnsError = if (value == null || value < 0 || value > 10000) {
            "0부터 10000까지 입력해주세요"
        } else {
            null
        }
        if (turnsError != null) return false
        // `value!!` cannot fail here, because a null value set `turnsError` and returned above.
        // `apply` writes asynchronously.
        History.prefs(this).edit().putInt("max_turns", value!!).apply()
        savedTurns = value
        // Normalizes the draft so it matches `savedTurns` exactly. For example, "0250" is stored
        // as 250 and shown as "250", so `dirty` becomes false.
        maxTurns = value.toString()
        Toast.makeText(this, "실행 설정을 저장했어요", Toast.LENGTH_SHORT).show()
        return true
    }

    private fun requestPermission(name: String) {
        val prefs = History.prefs(this)
        // Asked before and no rationale offered: the system won't show the prompt again.
        val denied = prefs.getBoolean("asked_$name", false) &&
            !shouldShowRequestPermissionRationale(name)
        if (denied) {
            appSettings()
            return
        }
        // The flag is set before launching. On a first request
        // `shouldShowRequestPermissionRationale` is also false, so without this flag the first tap
        // would go straight to app settings instead of showing the system prompt.
        prefs.edit().putBoolean("asked_$name", true).apply()
        permission.launch(name)
    }

    internal fun microphoneSettings() {
        // Once granted, the row opens app settings, since the system prompt is not shown for a
        // permission that is already held.
        if (!microphone) requestPermission(Manifest.permission.RECORD_AUDIO) else appSettings()
    }

    internal fun notificationSettings() {
        val name = Manifest.permission.POST_NOTIFICATIONS
        // Checks the permission now rather than trusting the `notifications` field, which reflects
        // the app-level switch and not this permission.
        if (checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(name)
        } else {
            startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
        }
    }

    @Composable
    private fun Screen() {
        val keyboard = LocalSoftwareKeyboardController.current
        val focus = LocalFocusManager.current
        // Returns false and keeps focus when validation fails, so the keyboard stays open next to
        // the error. Focus is cleared and the keyboard hidden only after a successful save.
        fun save(): Boolean {
            if (!saveExecution()) return false
            focus.clearFocus()
            keyboard?.hide()
            return true
        }

        // When practice was requested, calls `openRequest` with a fixed demo prompt and then
        // finishes; otherwise it just finishes.
        fun finishEditing(practiceAfterLeave: Boolean) {
            if (practiceAfterLeave) {
                openRequest(
                    "데모 식단 앱을 열고 오늘 점심과 오후 간식을 알려줘",
                )
            }
            finish()
        }
        // Compares the trimmed draft with the saved number as text. With 100 saved, " 100 " is not
        // dirty but "0100" is.
        val dirty = maxTurns.trim() != savedTurns.toString()
        // The two flags are held as remembered `MutableState` objects so that the local delegates
        // below and `leave`, which takes the state objects, read and write the same values.
        val confirmLeaveState = remember { mutableStateOf(false) }
        val practiceAfterLeaveState = remember { mutableStateOf(false) }
        var confirmLeave by confirmLeaveState
        var practiceAfterLeave by practiceAfterLeaveState
        fun requestLeave() = leave(dirty, this@SettingsActivity, practiceAfterLeaveState, confirmLeaveState)

        // Back is intercepted only while there are unsaved edits; otherwise the default back
        // behavior finishes the activity.
        BackHandler(enabled = dirty) { requestLeave() }
        ToriScreen {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ToriTitleRow(
                    "설정",
                    Modifier.padding(horizontal = ToriSpace.page, vertical = ToriSpace.lg),
                ) {
                    // The toolbar back button uses the same leave path as the system back key, so
                    // both show the confirmation when the screen is dirty.
                    ToriIconButton(
                        "뒤로",
                        R.drawable.ic_back,
                        ::requestLeave,
                        Modifier.uiId("back"),
                    )
                }
                // `weight(1f)` gives the scrolling content the remaining height, which keeps the
                // save bar below it on screen instead of scrolling away.
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = ToriSpace.page),
                    verticalArrangement = Arrangement.spacedBy(ToriSpace.page),
                ) {
            Column(verticalArrangement = Arrangement.spacedBy(ToriSpace.md)) {
                ToriSectionHeading("연결")
                ToriCard(Modifier.fillMaxWidth()) {
                    Text(
                        if (paired) "연결됨" else "아직 연결하지 않았어요",
                        Modifier.uiId("connection_status"),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    if (paired) {
                        Text(account, Modifier.uiId("connected_account"), style = MaterialTheme.typography.bodyMedium)
                    }
                    Text(
                        if (paired) "이 Google 계정에 연결된 폰이에요." else "웹에서 Google로 로그인한 뒤 QR을 스캔해주세요.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Pairing happens in another activity; its result appears here through the
                    // `onResume` refresh.
                    ToriButton(
                        if (paired) "QR로 다시 연결" else "QR로 연결",
                        { startActivity(Intent(this@SettingsActivity, PairingActivity::class.java)) },
                        Modifier.fillMaxWidth().uiId("pair_device"),
                        secondary = paired,
                    )
                    Text(
                        "실행 중 화면과 접근성 정보가 연결한 서버와 모델에 전송됩니다.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(ToriSpace.md)) {
                ToriSectionHeading("권한")
                // Zero padding lets each `PermissionRow` supply its own padding, so the whole
                // width of a row can be tapped.
                ToriCard(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, contentPadding = PaddingValues()) {
                    PermissionRow(
                        "접근성 서비스",
                        if (accessibility) "사용 중" else "설정 필요",
                        { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                    )
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = ToriSpace.xl),
                        color = MaterialTheme.colorScheme.outlineVariant,
                    )
                    PermissionRow(
                        "마이크",
                        if (microphone) "허용됨" else "허용 필요",
                        ::microphoneSettings,
                    )
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = ToriSpace.xl),
                        color = MaterialTheme.colorScheme.outlineVariant,
                    )
                    PermissionRow(
                        "알림",
                        if (notifications) "허용됨" else "허용 필요",
                        ::notificationSettings,
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(ToriSpace.md)) {
                ToriSectionHeading("실행")
                ToriCard(Modifier.fillMaxWidth()) {
                    ToriField(
                        "최대 턴수",
                        maxTurns,
                        {
                            // Any edit clears the previous error immediately, before the user
                            // tries to save again.
                            maxTurns = it
                            turnsError = null
                        },
                        Modifier.uiId("max_turns"),
                        error = turnsError,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { save() }),
                    )
                    Text(
                        "기본 100턴 · 0은 무제한이에요. 한 턴은 화면을 보고 다음 행동을 정하는 한 번의 판단이에요.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "전체 실행 시간에는 제한이 없어요. 턴 한도에 도달하면 실행 기록에서 이어갈 수 있어요. 변경한 턴수는 다음 실행부터 적용돼요.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
                    // Sets the practice flag before branching, so the dialog's buttons can read it
                    // after a dirty screen raises the confirmation; a clean screen finishes at
                    // once and opens the demo request.
                    ToriButton(
                        "토리와 연습해보기",
                        onClick = {
                            practiceAfterLeave = true
                            if (dirty) confirmLeave = true else finishEditing(practiceAfterLeave)
                        },
                        Modifier.fillMaxWidth(),
                        true,
                    )
                    Text(
                        "Agent Tori · ${BuildConfig.VERSION_NAME}",
                        Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(ToriSpace.lg))
                }
                // The save bar exists only while the draft differs from the stored value or an
                // error is showing, and disappears after a successful save.
                if (dirty || turnsError != null) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = ToriSpace.page, vertical = ToriSpace.lg),
                        verticalArrangement = Arrangement.spacedBy(ToriSpace.sm),
                    ) {
                        turnsError?.let {
                            Text(
                                it,
                                Modifier.uiId("turns_error"),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        ToriButton(
                            "실행 설정 저장",
                            onClick = { save() },
                            Modifier.fillMaxWidth().uiId("save_execution"),
                        )
                    }
                }
            }
        }
        // Closing the dialog without choosing clears both flags, so a later plain back does not
        // start the practice request.
        if (confirmLeave) {
            AlertDialog(
                onDismissRequest = {
                    confirmLeave = false
                    practiceAfterLeave = false
                },
                title = { Text("저장하지 않은 변경사항이 있어요") },
                text = { Text("변경한 실행 설정을 저장할 수 있어요.") },
                confirmButton = {
                    ToriTextAction(
                        "저장하고 나가기",
                        {
                            // The dialog closes even if validation fails; in that case the error
                            // appears in the save bar and the activity stays open.
                            confirmLeave = false
                            if (save()) finishEditing(practiceAfterLeave)
                        },
                    )
                },
                dismissButton = {
                    ToriTextAction(
                        "저장 안 함",
                        {
                            confirmLeave = false
                            // Leaves without writing the draft; the stored turn limit is
                            // unchanged.
                            finishEditing(practiceAfterLeave)
                        },
                    )
                },
            )
        }
    }
}

/**
 * Back navigation path, shared by the toolbar button and the system back handler. It clears the
 * practice flag first, so only the practice button can lead to the demo request.
 */
internal fun leave(
    dirty: Boolean,
    activity: SettingsActivity,
    practiceAfterLeave: MutableState<Boolean>,
    confirmLeave: MutableState<Boolean>,
) {
    practiceAfterLeave.value = false
    // With unsaved edits it only raises the dialog, and the dialog's buttons decide whether to
    // finish.
    if (dirty) confirmLeave.value = true else activity.finish()
}

/**
 * 권한 상태 행 — 권한 하나의 라벨 + 상태 문구 + chevron.
 */
@Composable
private fun PermissionRow(label: String, state: String, onClick: () -> Unit) {
    // 행 전체를 단일 TalkBack 요소로 병합 ("라벨 설정") + 버튼 의미론.
    val setDescription: SemanticsPropertyReceiver.() -> Unit = remember(label) {
        { contentDescription = "$label 설정" }
    }
    // The description lambda is remembered per label, so recompositions with the same label give
    // the semantics modifier the same lambda object.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true, properties = setDescription)
            .padding(horizontal = ToriSpace.xl, vertical = ToriSpace.md),
        horizontalArrangement = Arrangement.spacedBy(ToriSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 makes the text column take the remaining width, which pushes the chevron to the
        // end of the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(ToriSpace.xs)) {
            Text(label, style = MaterialTheme.typography.titleSmall)
            Text(state, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // 행 자체에 병합 contentDescription 이 있어 이 장식 chevron 은 설명 없음(null).
        Icon(painterResource(R.drawable.ic_chevron), contentDescription = null, modifier = Modifier.size(ToriSpace.icon), tint = MaterialTheme.colorScheme.primary)
    }
}
