package kr.velvevia.mobileagent

import android.graphics.Rect
import android.os.Looper
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The stand-in agent server and pairing web (stubs/), started once for the whole test JVM. */
object StandIn {
    const val URL = "https://pairing.example"
    const val TOKEN = "stand-in-token-for-the-tests"

    fun start() {
        // A system property outlives Robolectric's per-sandbox class loaders.
        if (System.getProperty("stand-in.started") != null) return
        val process = ProcessBuilder("python3", "stubs/stand_in_server.py", "target/stand-in", "443", TOKEN)
            .redirectErrorStream(true).start()
        val line = process.inputStream.bufferedReader().readLine()
        check(line == "ready") { "stand-in did not start: $line" }
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        System.setProperty("stand-in.started", "1")
    }

    /** Plays a signed-in user asking the pairing web for a QR; returns its payload. */
    fun qr(email: String): String = post("/api/pairing/codes", JSONObject().put("email", email).toString())

    fun post(path: String, body: String): String {
        start()
        val connection = URL(URL + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }
}

val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

fun record(id: String, goal: String, state: String, started: Long = 1_700_000_000_000, vararg extra: Pair<String, Any>) =
    JSONObject().put("id", id).put("goal", goal).put("state", state).put("result", "")
        .put("started", started).put("ended", 0).put("server", StandIn.URL).apply { extra.forEach { put(it.first, it.second) } }

/** Writes the history list, newest first, as History keeps it. */
fun seed(vararg entries: JSONObject) {
    History.prefs(context).edit().putString("history", JSONArray(entries.toList()).toString()).commit()
}

fun stored(id: String): JSONObject = History.entries(context).let { list ->
    (0 until list.length()).map { list.getJSONObject(it) }.first { it.optString("id") == id }
}

fun SemanticsNodeInteractionsProvider.tag(id: String): SemanticsNodeInteraction =
    onNodeWithTag("kr.velvevia.mobileagent:id/$id", useUnmergedTree = true)

/** Connects the accessibility service as Android would, paired with the stand-in. */
fun connectService(): ServiceController<AgentService> {
    StandIn.start()
    History.prefs(context).edit().putString("server", StandIn.URL).putString("token", StandIn.TOKEN)
        .putString("account_email", "tori@example.com").putString("device_id", "device-1").commit()
    val controller = Robolectric.buildService(AgentService::class.java).create()
    val connected = android.accessibilityservice.AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
    connected.isAccessible = true
    connected.invoke(controller.get())
    return controller
}

/** Plays the other app's screen: one clickable node per text, stacked 100 px apart. */
fun AgentService.showScreen(vararg texts: String) {
    val root = AccessibilityNodeInfo.obtain()
    texts.forEachIndexed { i, text ->
        val node = AccessibilityNodeInfo.obtain()
        node.text = text
        node.isClickable = true
        node.setBoundsInScreen(Rect(0, i * 100, 400, i * 100 + 80))
        shadowOf(root).addChild(node)
    }
    shadowOf(this).setRootInActiveWindow(root)
}

/**
 * Runs the main looper, playing the system's side of each gesture, until done() holds; the run
 * thread talks to the stand-in meanwhile.
 */
fun AgentService.drive(timeout: Duration = Duration.ofSeconds(30), done: () -> Boolean) {
    val end = System.nanoTime() + timeout.toNanos()
    var finished = 0
    while (!done()) {
        check(System.nanoTime() < end) { "timed out: visible=${ToriActivity.hasVisibleUi()} remote=${remote?.id} entries=${History.entries(context)}" }
        val gestures = shadowOf(this).gesturesDispatched
        while (finished < gestures.size) gestures[finished++].let { it.callback().onCompleted(it.description()) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}
