package kr.velvevia.mobileagent;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved list of past agent runs.
 */
final class History {
    /**
     * Get the private preference file for the agent.
     *
     * @param c app resources
     * @return stored run history
     * @throws NullPointerException if the context is null
     */
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("agent", Context.MODE_PRIVATE); }

    /**
     * Read every saved run in newest-first order.
     *
     * @param c app resources
     * @return a list of run summaries
     * @throws IllegalStateException if the saved list cannot be read
     */
    static JSONArray entries(Context c) {
        // Every call parses a fresh copy, so callers must write the list back with putString or
        // their changes are lost.
        SharedPreferences p = prefs(c);
        try {
            if (p.contains("history")) return new JSONArray(p.getString("history", "[]"));
            // Keep an older single saved result when upgrading.
            JSONArray a = new JSONArray();
            String last = p.getString("result", "");
            // An empty legacy result still writes an empty list, so later calls skip this
            // migration.
            if (!last.isEmpty()) a.put(new JSONObject()
                    .put("id", "legacy").put("goal", "이전 실행 결과").put("result", last)
                    .put("state", "saved").put("started", 0).put("ended", 0));
            p.edit().putString("history", a.toString()).apply();
            return a;
        } catch (JSONException e) { throw new IllegalStateException("실행 기록을 읽을 수 없습니다", e); }
    }

    /**
     * Save a new running goal at the top of the list.
     *
     * @param c context
     * @param id run identifier
     * @param goal requested goal
     * @param server server name
     * @param resume id of the run being resumed, or null
     * @throws IllegalStateException if the history cannot be updated
     */
    static void start(Context c, String id, String goal, String server, String resume) {
        // With no follow-up, the goal itself becomes the first user line of the dialogue.
        start(c, id, goal, server, resume, null, "");
    }

    static void start(Context c, String id, String goal, String server,
                      String resume, String follow, String reply) {
        try {
            JSONArray old = entries(c), a = new JSONArray();
            JSONObject entry = new JSONObject()
                .put("id", id).put("goal", goal).put("started", System.currentTimeMillis())
                .put("state", "running").put("result", "").put("ended", 0)
                .put("server", server).put("progress", new JSONArray())
                .put("timeline", new JSONArray()).put("conversation_id", id)
                .put("dialogue", new JSONArray());
            // If both resume and follow are given, resume wins and only resume_from is recorded.
            String parent = resume != null ? resume : follow;
            if (parent != null) {
                entry.put(resume != null ? "resume_from" : "follow_up_from", parent);
                for (int i = 0; i < old.length(); i++) {
                    JSONObject prior = old.getJSONObject(i);
                    // If the parent is not in the list, the entry keeps its own id as
                    // conversation_id and an empty dialogue.
                    if (!prior.optString("id").equals(parent)) continue;
                    entry.put("conversation_id", prior.optString("conversation_id", parent));
                    // Re-parsing copies the array, so the new entry and the parent never share one
                    // JSONArray in the saved list.
                    entry.put("dialogue", new JSONArray(prior.optJSONArray("dialogue") == null
                        ? "[]" : prior.getJSONArray("dialogue").toString()));
                    // Only a resume carries progress and timeline forward; a follow-up starts
                    // those empty.
                    if (resume != null) {
                        entry.put("progress", new JSONArray(prior.optJSONArray("progress") == null
                            ? "[]" : prior.getJSONArray("progress").toString()));
                        entry.put("timeline", new JSONArray(timeline(prior).toString()));
                    }
                    break;
                }
            }
            // A resume adds no user line; a follow-up adds the reply text instead of the goal.
            if (resume == null) entry.getJSONArray("dialogue").put(new JSONObject()
                    .put("role", "user").put("text", follow != null ? reply : goal));
            if (follow != null) entry.put("user_message", reply);
            a.put(entry);
            // Keep only the newest 100 runs.
            for (int i = 0; i < Math.min(99, old.length()); i++) a.put(old.getJSONObject(i));
            prefs(c).edit().putString("history", a.toString()).putString("last_goal", goal).apply();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    static void resumed(Context c, String oldId, String newId) {
        try {
            JSONArray a = entries(c);
            for (int i = 0; i < a.length(); i++) {
                JSONObject e = a.getJSONObject(i);
                // If oldId is missing, the unchanged list is still saved.
                if (e.optString("id").equals(oldId)) { e.put("resumed_by", newId); break; }
            }
            prefs(c).edit().putString("history", a.toString()).apply();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    static void conversationResult(Context c, String id, JSONObject action) {
        try {
            JSONArray a = entries(c);
            for (int i = 0; i < a.length(); i++) {
                JSONObject e = a.getJSONObject(i);
                if (!e.optString("id").equals(id)) continue;
                // A missing flag is saved as false; conversation_id and question are replaced only
                // when present.
                e.put("follow_up_available", action.optBoolean("follow_up_available"));
                if (action.has("conversation_id")) e.put("conversation_id", action.getString("conversation_id"));
                if (action.optJSONObject("question") != null)
                    e.put("question", action.getJSONObject("question"));
                break;
            }
            prefs(c).edit().putString("history", a.toString()).apply();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Save the latest progress note while a goal is still running. */
    static void progress(Context c, String id, String text, int turn) {
        try {
            JSONArray a = entries(c);
            for (int i = 0; i < a.length(); i++) {
                JSONObject e = a.getJSONObject(i);
                if (!e.optString("id").equals(id)) continue;
                // timeline(e) can return the progress array itself, so it is copied first;
                // otherwise the same note would land twice in one array.
                JSONArray timeline = new JSONArray(timeline(e).toString());
                JSONArray progress = e.optJSONArray("progress");
                if (progress == null) progress = new JSONArray();
                JSONObject progressEntry = new JSONObject()
                    .put("text", text).put("turn", turn)
                    .put("time", System.currentTimeMillis());
                progress.put(progressEntry);
                // The timeline gets a copy tagged with kind, so the progress entry itself has no
                // kind field.
                timeline.put(new JSONObject(progressEntry.toString()).put("kind", "progress"));
                e.put("progress", progress).put("timeline", timeline).put("result", text);
                break;
            }
            prefs(c).edit().putString("history", a.toString()).apply();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * Falls back to progress for entries with no timeline key. The array returned is the entry's
     * own, so changing it changes the entry, except the new empty one.
     */
    static JSONArray timeline(JSONObject entry) {
        JSONArray value = entry.optJSONArray("timeline");
        if (value == null) value = entry.optJSONArray("progress");
        return value == null ? new JSONArray() : value;
    }

    /** Save one running device action and return its timeline index, or -1 if the run is missing. */
    static int action(Context c, String id, String type, String detail, int total) {
        try {
            JSONArray a = entries(c);
            for (int i = 0; i < a.length(); i++) {
                JSONObject e = a.getJSONObject(i);
                if (!e.optString("id").equals(id)) continue;
                JSONArray timeline = new JSONArray(timeline(e).toString());
                // Taken before the append, so it is the index of the new action.
                int index = timeline.length();
                timeline.put(new JSONObject()
                    .put("kind", type).put("text", detail).put("state", "running")
                    .put("time", System.currentTimeMillis()).put("completed", 0).put("total", total));
                e.put("timeline", timeline);
                prefs(c).edit().putString("history", a.toString()).apply();
                return index;
            }
            // Nothing is saved when the run is missing.
            return -1;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    static void actionResult(Context c, String id, int index, String status, int completed) {
        try {
            JSONArray entries = entries(c);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject e = entries.getJSONObject(i);
                if (!e.optString("id").equals(id)) continue;
                // This edits the entry's array in place; an index of -1 or out of range gives null
                // and is ignored.
                JSONObject action = timeline(e).optJSONObject(index);
                // Only running actions change, so a late result cannot overwrite an interrupted or
                // finished one; a negative count keeps the old value.
                if (action != null && action.optString("state").equals("running")) {
                    action.put("state", status);
                    if (completed >= 0) action.put("completed", completed);
                }
                break;
            }
            prefs(c).edit().putString("history", entries.toString()).apply();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * Edits in place; the caller must save the list.
     */
    static void interruptActions(JSONObject entry) throws JSONException {
        JSONArray timeline = timeline(entry);
        for (int i = 0; i < timeline.length(); i++) {
            JSONObject action = timeline.getJSONObject(i);
            if (action.optString("state").equals("running")) action.put("state", "interrupted");
        }
    }

    /**
     * Swipe and scroll share one label; any unknown type gets the generic label.
     */
    static String actionLabel(String type) {
        return type.equals("launch") ? "앱 열기" : type.equals("click") ? "누르기"
            : type.equals("click_sequence") ? "연속 누르기" : type.equals("long_press") ? "길게 누르기"
            : type.equals("gesture") ? "터치 동작" : type.equals("drag") ? "끌어서 이동"
            : type.equals("swipe") || type.equals("scroll") ? "스크롤" : type.equals("key") ? "화면 이동"
            : type.equals("input") ? "문장 입력" : type.equals("wait") ? "잠시 대기"
            : type.equals("observe") ? "화면 확인" : "동작";
    }

    /**
     * Store the final result for a run.
     * <p>
     * It also saves the message as the last result.
     *
     * @param c context
     * @param id run identifier
     * @param result final message from the agent
     * @param state final state, such as `completed`, `waiting_user`, `cancelled`, or `failed`
     * @throws IllegalStateException if the history cannot be updated
     */
    static void finish(Context c, String id, String result, String state) {
        try {
            JSONArray a = entries(c);
            for (int i = 0; i < a.length(); i++) {
                JSONObject e = a.getJSONObject(i);
                // Unlike the other lookups, an entry without an id makes this throw.
                if (e.getString("id").equals(id)) {
                    interruptActions(e);
                    e.put("result", result).put("state", state).put("ended", System.currentTimeMillis());
                    JSONArray dialogue = e.optJSONArray("dialogue");
                    // Cancelled and failed runs add no assistant line to the dialogue.
                    if (dialogue != null && (state.equals("completed") || state.equals("waiting_user")))
                        dialogue.put(new JSONObject().put("role", "assistant").put("text", result));
                    break;
                }
            }
            // The result key is written even when the id is not found.
            prefs(c).edit().putString("history", a.toString()).putString("result", result).apply();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * Mark runs from older app sessions as no longer active.
     *
     * @param c context
     * @param activeId the run which should continue being labeled running
     * @throws IllegalStateException if the history cannot be updated
     */
    static void reconcile(Context c, String activeId) {
        JSONArray a = entries(c); boolean changed = false;
        for (int i = 0; i < a.length(); i++) {
            JSONObject e = a.optJSONObject(i);
            // A null activeId matches nothing, so every running entry is cancelled.
            if (e.optString("state").equals("running") && !e.optString("id").equals(activeId)) {
                try {
                    interruptActions(e);
                    e.put("state", "cancelled").put("result", "이전 작업이 종료됐어요. 다시 요청할 수 있습니다.");
                } catch (JSONException ex) { throw new IllegalStateException(ex); }
                changed = true;
            }
        }
        // Saved only when something changed.
        if (changed) prefs(c).edit().putString("history", a.toString()).apply();
    }

    /** Format a time in milliseconds with the given date pattern. */
    static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.KOREA).format(new Date(millis));
    }

    /**
     * Translate a stored state value into the label shown in the history screen.
     *
     * @param s saved state value
     * @return user-facing label
     */
    static String label(String s) {
        // Any other state, including cancelled, falls to the final label.
        return s.equals("running") ? "진행 중" : s.equals("waiting_user") ? "답변 대기"
            : s.equals("completed") ? "완료" : s.equals("paused") ? "이어서 실행 가능"
            : s.equals("failed") ? "실행 실패" : s.equals("saved") ? "저장됨" : "중지됨";
    }
}
