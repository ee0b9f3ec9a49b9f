/*
 * Shows the locally stored history entries as a searchable, filterable list and forwards launch
 * intents to the result or request screens. The fields entries, hint and hasDraft are shared
 * Compose state: refresh fills them, and it runs from onCreate, from onResume and from the
 * preference listener whenever any stored preference changes. onResume consumes one-shot intent
 * extras, so each extra acts once. Screen derives the running entry, the waiting entry and the
 * filtered matches from that state on every recomposition.
 */
package kr.velvevia.mobileagent

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import org.json.JSONObject

class MainActivity : ToriActivity() {
  /**
   * Extra keys used in both directions: EXTRA_RESULT_ID is read from incoming intents and also put
   * on the intent that opens ResultActivity, and EXTRA_START_VOICE_INPUT is passed through to
   * RequestActivity.
   */
  companion object {
    const val EXTRA_RESULT_ID = "result_id"
    const val EXTRA_START_VOICE_INPUT = "start_voice_input"
  }

  /**
   * Assigning these in refresh makes Screen recompose, so they are written only on the main
   * thread.
   */
  private var entries by mutableStateOf(emptyList<JSONObject>())
  private var hint by mutableStateOf<String?>(null)
  private var hasDraft by mutableStateOf(false)

  /**
   * Ignores which key changed and reloads all three fields; runOnUiThread keeps the state writes
   * on the main thread. The listener is held in a field because SharedPreferences keeps only weak
   * references to registered listeners.
   */
  private val changes = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
    runOnUiThread { refresh() }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    acceptPairing(intent)
    // Registered before the first refresh and composition and unregistered in onDestroy, so it
    // lives as long as the activity.
    History.prefs(this).registerOnSharedPreferenceChangeListener(changes)
    refresh()
    setContent { ToriTheme { Screen() } }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // onResume runs after onNewIntent, so replacing the intent here lets it read the new extras
    // instead of the original launch ones.
    setIntent(intent)
    acceptPairing(intent)
  }

  override fun onResume() {
    super.onResume()
    // Passes an empty id when there is no service instance or it has no remote, then reloads state
    // because reconcile may have changed the stored history.
    History.reconcile(this, AgentService.instance?.remote?.id.orEmpty())
    refresh()
    // A result id takes priority over goal or voice extras. Each extra is removed once handled, so
    // returning to this activity later does not reopen the same screen.
    if (intent.hasExtra(EXTRA_RESULT_ID)) {
      val id = intent.getStringExtra(EXTRA_RESULT_ID)
      intent.removeExtra(EXTRA_RESULT_ID)
      startActivity(Intent(this, ResultActivity::class.java).putExtra(EXTRA_RESULT_ID, id))
    } else if (intent.hasExtra("goal") || intent.getBooleanExtra(EXTRA_START_VOICE_INPUT, false)) {
      // The goal is copied only when present, while the voice flag is always copied and defaults
      // to false. The request is started before moveTaskToBack(true) sends this activity's task to
      // the background.
      val request = Intent(this, RequestActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      if (intent.hasExtra("goal")) request.putExtra("goal", intent.getStringExtra("goal"))
      request.putExtra(EXTRA_START_VOICE_INPUT, intent.getBooleanExtra(EXTRA_START_VOICE_INPUT, false))
      intent.removeExtra("goal")
      intent.removeExtra(EXTRA_START_VOICE_INPUT)
      startActivity(request)
      moveTaskToBack(true)
    }
  }

  override fun onDestroy() {
    History.prefs(this).unregisterOnSharedPreferenceChangeListener(changes)
    super.onDestroy()
  }

  private fun refresh() {
    entries = readEntries()
    hint = setupHint()
    // A missing key falls back to "", so hasDraft is true only for a stored draft that has
    // non-whitespace text.
    hasDraft = History.prefs(this).getString("request_draft", "").isNullOrBlank().not()
  }

  @Composable
  private fun Screen() {
    // rememberSaveable keeps the search text and the chosen chip label across configuration
    // changes; filter always holds one of the three chip labels.
    var search by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf("전체") }
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    // The bottom button is hidden while the on-screen keyboard is open
    val typing = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Only the first running entry is shown. A waiting_user entry that already has resumed_by is
    // skipped as waiting.
    val active = entries.firstOrNull { it.optString("state") == "running" }
    val waiting = entries.firstOrNull { it.optString("state") == "waiting_user" && !it.has("resumed_by") }
    // Example: with filter "이어하기" only paused entries without resumed_by pass, and any label other
    // than "전체" falls to the else branch, keeping failed or cancelled entries. An empty search
    // matches everything because contains("") is true.
    val matches = entries.filter { entry ->
      val matchesFilter =
        when (filter) {
          "전체" -> true
          "이어하기" -> entry.optString("state") == "paused" && !entry.has("resumed_by")
          else -> entry.optString("state") == "failed" || entry.optString("state") == "cancelled"
        }
      val text = "${entry.optString("goal")}${entry.optString("result")}"
      matchesFilter && text.contains(search, ignoreCase = true)
    }

    ToriScreen {
      Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        Column(
          Modifier.fillMaxWidth().padding(ToriSpace.page, ToriSpace.lg),
          verticalArrangement = Arrangement.spacedBy(ToriSpace.xs)
        ) {
          ToriTitleRow(
            "토리의 작업 기록",
            actions = {
              ToriIconButton(
                "설정",
                R.drawable.ic_settings,
                { startActivity(Intent(this@MainActivity, SettingsActivity::class.java)) },
                Modifier.uiId("settings")
              )
            }
          )
          Text(
            "최근 100개의 실행을 이 기기에 보관해요",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
          )
        }
        LazyColumn(
          Modifier.weight(1f).uiId("history"),
          contentPadding = PaddingValues(horizontal = ToriSpace.page),
          verticalArrangement = Arrangement.spacedBy(ToriSpace.md)
        ) {
          // The hint card appears only when setupHint returned non-null, and tapping it opens
          // settings.
          hint?.let {
            item {
              ToriCard(
                Modifier.fillMaxWidth(),
                onClick = { startActivity(Intent(this@MainActivity, SettingsActivity::class.java)) }
              ) {
                Text(it, style = MaterialTheme.typography.titleSmall)
                Row(
                  horizontalArrangement = Arrangement.spacedBy(ToriSpace.sm),
                  verticalAlignment = Alignment.CenterVertically
                ) {
                  Text(
                    "설정에서 확인하기",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium
                  )
                  Icon(
                    painterResource(R.drawable.ic_chevron),
                    null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(ToriSpace.inlineIcon)
                  )
                }
              }
            }
          }
          // The running and waiting cards are built from entries, not matches, so search and
          // filter never hide them.
          active?.let { running ->
            item {
              ToriCard(Modifier.fillMaxWidth()) {
                Text("지금 토리가 작업하고 있어요", style = MaterialTheme.typography.titleMedium)
                Text(running.optString("goal"), maxLines = 2, overflow = TextOverflow.Ellipsis)
                ToriButton(
                  "진행 내용 보기",
                  { open(running) },
                  Modifier.fillMaxWidth(),
                  secondary = false
                )
              }
            }
          }
          waiting?.let { pending ->
            item {
              ToriCard(Modifier.fillMaxWidth()) {
                Text("토리가 답변을 기다리고 있어요", style = MaterialTheme.typography.titleMedium)
                Text(pending.optString("result"), style = MaterialTheme.typography.bodyMedium)
                ToriButton(
                  "답변하기",
                  { open(pending) },
                  Modifier.fillMaxWidth().uiId("answer_pending")
                )
              }
            }
          }
          // The search field, chips and count share one lazy item, so they scroll together with
          // the list.
          item {
            ToriField(
              label = "기록 검색",
              value = search,
              onValueChange = { search = it },
              modifier = Modifier.uiId("history_search"),
              placeholder = "요청이나 결과로 검색",
              keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
              keyboardActions = KeyboardActions(
                onSearch = {
                  finishSearch(focus, keyboard)
                }
              ),
              trailingIcon = if (search.isEmpty()) {
                null
              } else {
                {
                  // The clear action exists only while search is non-empty.
                  ToriFieldAction(
                    "검색어 지우기",
                    R.drawable.ic_clear,
                    { search = "" },
                    Modifier.uiId("clear_search")
                  )
                }
              }
            )
            Row(
              Modifier.horizontalScroll(rememberScrollState()),
              horizontalArrangement = Arrangement.spacedBy(ToriSpace.sm),
              verticalAlignment = Alignment.Top
            ) {
              // Choosing a chip also clears focus and hides the keyboard, the same as the IME
              // search action.
              listOf("전체", "이어하기", "실패·중지").forEach { item ->
                FilterChip(
                  selected = filter == item,
                  onClick = {
                    filter = item
                    finishSearch(focus, keyboard)
                  },
                  label = { Text(item) }
                )
              }
            }
            // The count is of matches after both filter and search are applied, not of all
            // entries.
            Text(
              "${matches.size}개의 기록",
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.labelMedium
            )
          }
          // The empty card tells no history at all apart from no match. The reset button appears
          // only in the second case and clears both the search text and the filter.
          if (matches.isEmpty()) {
            item {
              ToriCard(Modifier.fillMaxWidth()) {
                Text(
                  if (entries.isEmpty()) "첫 번째 일을 맡겨보세요" else "조건에 맞는 기록이 없어요",
                  style = MaterialTheme.typography.titleMedium
                )
                Text(
                  if (entries.isEmpty()) "앱을 사용하는 중에도 접근성 버튼으로 토리를 부를 수 있어요." else "검색어나 필터를 바꿔보세요.",
                  color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (entries.isNotEmpty()) {
                  ToriButton(
                    "전체 기록 보기",
                    {
                      search = ""
                      filter = "전체"
                      finishSearch(focus, keyboard)
                    },
                    Modifier.fillMaxWidth().uiId("reset_search"),
                    secondary = false
                  )
                }
              }
            }
          }
          // Keying by id keeps each card's identity when a refresh reorders or replaces the
          // entries.
          items(matches, key = { it.optString("id") }) { entry ->
            ToriCard(Modifier.fillMaxWidth(), onClick = { open(entry) }) {
              Text(entry.optString("goal"), maxLines = 2, overflow = TextOverflow.Ellipsis)
              // optLong gives 0 when started is missing, so such entries are formatted from 0.
              Text(
                "${History.label(entry.optString("state"))} · ${History.format("yyyy-MM-dd HH:mm", entry.optLong("started"))}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
              )
            }
          }
          item { Spacer(Modifier.height(ToriSpace.lg)) }
        }
        // Hidden while the keyboard is open. The label and action follow one priority: a running
        // entry opens its result, otherwise openRequest runs with a label that says whether a
        // draft exists.
        if (!typing) ToriButton(
          if (active != null) "진행 중인 작업 보기" else if (hasDraft) "요청 계속 작성" else "새 요청",
          {
            if (active != null) open(active)
            else openRequest()
          },
          Modifier.fillMaxWidth().padding(ToriSpace.page, ToriSpace.lg).uiId("new_request"),
          icon = R.drawable.ic_play
        )
      }
    }
  }

  /**
   * The keyboard controller may be null, in which case only focus is cleared.
   */
  private fun finishSearch(
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?
  ) {
    focus.clearFocus()
    keyboard?.hide()
  }

  /**
   * Shared by the list cards and the running and waiting cards; ResultActivity receives only the
   * entry's id, not the entry itself.
   */
  private fun open(entry: JSONObject) {
    startActivity(
      Intent(this, ResultActivity::class.java).putExtra(EXTRA_RESULT_ID, entry.optString("id"))
    )
  }
}
