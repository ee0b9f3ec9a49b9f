/*
 * Runs QR pairing end to end. The compose rule hosts SettingsActivity, openPairing follows its tap
 * into PairingActivity, and scan returns a payload as the scanner would. The claim then goes to
 * StandIn as a real HTTP request, and the reply decides which message appears. Results are checked
 * in History preferences and through assertClaimable, which claims a code directly; a successful
 * claim shows the app left that code unused.
 */
package kr.velvevia.mobileagent

import android.Manifest.permission.CAMERA
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.client.android.Intents
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class PairingTest {
    @get:Rule val rule = createAndroidComposeRule<SettingsActivity>()
    /**
     * Kept in fields so close can release them whether the test passes or fails.
     */
    private var pairing: ActivityScenario<PairingActivity>? = null
    private var service: ServiceController<AgentService>? = null
    /**
     * A getter, so each read fetches the preferences again from the current application context.
     */
    private val prefs get() = History.prefs(context)

    @After fun close() {
        service?.destroy()
        pairing?.close()
    }

    /** Taps "QR로 연결" in Settings and opens the screen it starts, as Android would. */
    private fun openPairing(): PairingActivity {
        rule.tag("pair_device").performClick()
        val started = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(PairingActivity::class.java.name, started.component?.className)
        // Moves Settings to CREATED, as starting another activity would stop it. The full pairing
        // test later brings it back to RESUMED so it re-reads the connection state.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        lateinit var activity: PairingActivity
        // onActivity runs synchronously, so activity is assigned before it is returned.
        pairing = ActivityScenario.launch<PairingActivity>(started).onActivity { activity = it }
        return activity
    }

    /** Taps "QR 스캔"; the scanner, once opened, hands back what it read. */
    private fun PairingActivity.scan(payload: String, opened: (Intent) -> Unit = {}) {
        rule.tag("scan_qr").performClick()
        // Reads the scanner intent that PairingActivity started for a result. receiveResult then
        // delivers the payload as the result of that same request.
        val scanner = shadowOf(this).nextStartedActivityForResult.intent
        opened(scanner)
        shadowOf(this).receiveResult(scanner, RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, payload))
    }

    /** Idles the main looper until the node shows the text; the claim is a real request. */
    private fun shows(id: String, text: String) {
        // Deadline of 30 seconds in nanoseconds. The loop idles the main looper between checks so
        // any work posted to the UI can run.
        val end = System.nanoTime() + 30_000_000_000
        val node = hasTestTag("kr.velvevia.mobileagent:id/$id") and hasText(text)
        // Passing true searches the unmerged tree, so the tag and the text are matched on the same
        // inner node.
        while (rule.onAllNodes(node, true).fetchSemanticsNodes().isEmpty()) {
            check(System.nanoTime() < end) { "$id never showed $text" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Claims the code directly and expects the stored email in the reply. Success shows the app
     * had not already used the code.
     */
    private fun assertClaimable(code: String) =
        assertEquals("tori@example.com", JSONObject(StandIn.post("/api/pairing/claim", JSONObject().put("code", code).toString())).getString("email"))

    @Test fun scannedWebQrPairsThePhone() {
        shadowOf(context).grantPermissions(CAMERA)
        val activity = openPairing()
        activity.scan(StandIn.qr("tori@example.com")) { scanner ->
            assertEquals(QrCaptureActivity::class.java.name, scanner.component?.className)
            // Builds the capture screen from the scanner intent to check its prompt text and
            // background colour, then tears it down so it does not outlive the test.
            val capture = Robolectric.buildActivity(QrCaptureActivity::class.java, scanner).setup()
            val status: TextView = capture.get().findViewById(com.google.zxing.client.android.R.id.zxing_status_view)
            val styled = status.text.toString() to (status.background as ColorDrawable).color
            assertEquals("웹의 Agent Tori QR을 스캔해주세요" to context.getColor(R.color.tori_overlay_background), styled)
            capture.pause().stop().destroy()
        }
        shows("pairing_success", "연결했어요")
        rule.onNodeWithText("tori@example.com").assertExists()
        assertEquals(StandIn.URL to "tori@example.com", prefs.getString("server", "") to prefs.getString("account_email", ""))
        // The token must be at least 40 characters long and the device id must start with device-.
        assertTrue(prefs.getString("token", "")!!.length >= 40 && prefs.getString("device_id", "")!!.startsWith("device-"))
        rule.tag("pairing_done").performClick()
        assertTrue(activity.isFinishing)
        // Returning Settings to RESUMED makes it re-read preferences and show the connected
        // account.
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.tag("connection_status").assertTextEquals("연결됨")
        rule.tag("connected_account").assertTextEquals("tori@example.com")
    }

    @Test fun leavingWhileTheClaimIsInFlightStillPairs() {
        shadowOf(context).grantPermissions(CAMERA)
        openPairing().scan(StandIn.qr("tori@example.com"))
        // Back is pressed while "연결 중이에요" shows; the one-time code is used up all the same.
        pairing!!.moveToState(Lifecycle.State.DESTROYED)
        val end = System.nanoTime() + 30_000_000_000
        while (prefs.getString("token", null) == null) {
            check(System.nanoTime() < end) { "the claimed pairing was never stored" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals("tori@example.com", prefs.getString("account_email", null))
    }

    @Test fun qrFromAnotherServerOrWithShortCodeIsRefusedUnclaimed() {
        shadowOf(context).grantPermissions(CAMERA)
        val payload = StandIn.qr("tori@example.com")
        val activity = openPairing()
        // Each pair overrides one field of a valid payload: first a foreign server, then a
        // six-character code. Both must be refused without claiming, which assertClaimable
        // confirms for the original code at the end.
        for (wrong in listOf("server" to "https://other.example", "code" to "abc123")) {
            activity.scan(JSONObject(payload).put(wrong.first, wrong.second).toString())
            rule.tag("pairing_error").assertTextEquals("Agent Tori 웹에서 만든 연결 QR을 스캔해주세요.")
        }
        assertNull(prefs.getString("token", null))
        assertClaimable(JSONObject(payload).getString("code"))
    }

    @Test fun usedAndUnknownCodesShowTheirMessages() {
        shadowOf(context).grantPermissions(CAMERA)
        val payload = JSONObject(StandIn.qr("tori@example.com"))
        // Claiming first uses the code up, so the app's own claim gets the used-code reply.
        assertClaimable(payload.getString("code"))
        val activity = openPairing()
        activity.scan(payload.toString())
        shows("pairing_error", "만료되었거나 사용한 QR이에요. 웹에서 새 QR을 만들어주세요.")
        // repeat(4) gives a 52-character code that was never issued. The app shows its
        // could-not-connect message for it, not the used-code message.
        activity.scan(payload.put("code", "never-issued-".repeat(4)).toString())
        shows("pairing_error", "서버에 연결하지 못했어요. 잠시 후 새 QR로 다시 시도해주세요.")
        assertNull(prefs.getString("token", null))
    }

    @Test fun refusedCameraOffersAppSettings() {
        val activity = openPairing()
        rule.tag("scan_qr").performClick()
        // No permission was granted in this test, so tapping scan asks for CAMERA. The test
        // answers that request itself with a denial.
        val ask = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        rule.tag("pairing_error").assertTextEquals("QR을 스캔하려면 카메라 권한을 허용해주세요.")
        rule.onNodeWithText("카메라 권한 설정").performClick()
        // The settings button opens the app details screen in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test fun scanIsRefusedWhileARunIsActive() {
        shadowOf(context).grantPermissions(CAMERA)
        val payload = StandIn.qr("tori@example.com")
        val activity = openPairing()
        rule.tag("scan_qr").performClick()
        // Keeps the scanner request made before the run, so its result can be delivered after the
        // run begins.
        val scanner = shadowOf(activity).nextStartedActivityForResult.intent
        service = connectService()
        // Starts a run on the connected service. From this point a new scan is refused.
        service!!.get().beginAfterUi("설정 눌러줘", StandIn.URL, StandIn.TOKEN, null, null, "", null)
        rule.tag("scan_qr").performClick()
        // No second scanner request was made.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        rule.tag("pairing_error").assertTextEquals("실행 중인 작업을 먼저 중지해주세요.")
        // A run started while the scanner was open refuses its result too.
        shadowOf(activity).receiveResult(scanner, RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, payload))
        rule.tag("pairing_error").assertTextEquals("실행 중인 작업을 먼저 중지해주세요.")
        // The late scan result was discarded without being claimed, since claiming the code here
        // still succeeds.
        assertClaimable(JSONObject(payload).getString("code"))
    }
}
