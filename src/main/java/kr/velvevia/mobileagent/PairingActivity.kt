/*
 * Pairs the app with a web account by scanning a QR code and trading the one-time code inside it
 * for a token. The camera permission launcher feeds the scanner launcher, which hands the scanned
 * text to connect. connect validates the payload, then calls claim on the IO dispatcher and stores
 * the server, token, email and device id in History.prefs. Compose state fields carry busy, error
 * and connected status from these callbacks into Screen, which redraws as they change.
 */
package kr.velvevia.mobileagent

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class PairingActivity : ToriActivity() {
    companion object {
        /**
         * Single accepted origin: the QR's server field must equal it, claim posts to it, the
         * response must echo it, and it is what gets stored and opened in the browser.
         */
        const val WEB = "https://pairing.example"
    }

    /**
     * Set just before the claim starts and cleared in its finally block; while true, connect
     * ignores new scans and Screen disables the scan and web buttons.
     */
    private var busy by mutableStateOf(false)
    private var error: String? by mutableStateOf(null)
    private var connected by mutableStateOf(false)
    private var account by mutableStateOf("")
    /**
     * Only set when permission is refused and never reset here, so the settings button stays
     * visible for the life of this screen.
     */
    private var cameraDenied by mutableStateOf(false)

    /**
     * On grant this re-enters scan, which now passes the permission check and opens the scanner
     * directly.
     */
    private val camera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        if (allowed) scan() else {
            cameraDenied = true
            error = "QR을 스캔하려면 카메라 권한을 허용해주세요."
        }
    }
    /**
     * A cancelled scan gives null contents, so nothing happens and no error is shown.
     */
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let(::connect)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ToriTheme { Screen() } }
    }

    /**
     * Refuses to scan while AgentService has a running remote, and asks for camera permission
     * before launching the scanner.
     */
    internal fun scan() {
        if (AgentService.instance?.remote != null) {
            error = "실행 중인 작업을 먼저 중지해주세요."
            return
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            camera.launch(Manifest.permission.CAMERA)
        } else {
            error = null
            scanner.launch(ScanOptions()
                .setDesiredBarcodeFormats("QR_CODE")
                .setPrompt("웹의 Agent Tori QR을 스캔해주세요")
                .setBeepEnabled(false)
                .setOrientationLocked(true)
                .setCaptureActivity(QrCaptureActivity::class.java))
        }
    }

    private fun connect(raw: String) {
        if (busy) return
        if (AgentService.instance?.remote != null) {
            error = "실행 중인 작업을 먼저 중지해주세요."
            return
        }
        // Only pairing QR codes issued by the web origin are accepted.
        val code = try {
            // Length is capped before parsing; a failed require, a JSON syntax error or a missing
            // key all land in the catch below with the same message.
            require(raw.length <= 1024)
            val payload = JSONObject(raw)
            require(payload.getString("type") == "agent-tori-pairing")
            require(payload.getInt("version") == 1)
            require(payload.getString("server") == WEB)
            val code = payload.getString("code")
            // The code must be 40 to 100 characters of letters, digits, underscore or hyphen, so a
            // 39-character code or one containing a space is rejected.
            require(Regex("[A-Za-z0-9_-]{40,100}").matches(code))
            code
        } catch (e: Exception) {
            error = "Agent Tori 웹에서 만든 연결 QR을 스캔해주세요."
            return
        }
        busy = true
        error = null
        // Not cancelled with the screen: the claim uses the one-time code up, so leaving the screen
        // while it is in flight must still store what it returns.
        lifecycleScope.launch(NonCancellable) {
            try {
                val data = withContext(Dispatchers.IO) { claim(code) }
                // The response is checked before anything is saved: it must name the same server,
                // and the token must match the same shape as the code; a mismatch falls into the
                // generic error branch.
                require(data.getString("server") == WEB && Regex("[A-Za-z0-9_-]{40,100}").matches(data.getString("token")))
                // Prefs are written only after validation; apply commits in the background.
                History.prefs(this@PairingActivity).edit()
                    .putString("server", WEB)
                    .putString("token", data.getString("token"))
                    .putString("account_email", data.getString("email"))
                    .putString("device_id", data.getString("device_id"))
                    .apply()
                account = data.getString("email")
                connected = true
            } catch (e: PairingFailure) {
                error = e.message
            } catch (e: Exception) {
                error = "연결하지 못했어요. 인터넷 연결을 확인하고 새 QR로 다시 시도해주세요."
            } finally {
                busy = false
            }
        }
    }

    /**
     * Blocking call, so connect runs it on Dispatchers.IO; the connection is disconnected in
     * finally on every path.
     */
    internal fun claim(code: String): JSONObject {
        val connection = URL("$WEB/api/pairing/claim").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            // With redirects off, a redirect status is not followed; it is not 200, so it ends as
            // a PairingFailure.
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // The device model is cut to 80 characters before being sent with the code.
            val payload = JSONObject().put("code", code).put("device_name", Build.MODEL.take(80)).toString()
            connection.outputStream.use { it.write(payload.toByteArray()) }
            // 410 means the code has expired or was already used; any other status except 200 gets
            // the general server message.
            if (connection.responseCode == 410) throw PairingFailure("만료되었거나 사용한 QR이에요. 웹에서 새 QR을 만들어주세요.")
            if (connection.responseCode != 200) throw PairingFailure("서버에 연결하지 못했어요. 잠시 후 새 QR로 다시 시도해주세요.")
            // The whole body is read as text and parsed; malformed JSON throws here and is handled
            // by connect's generic branch.
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally { connection.disconnect() }
    }

    /**
     * Reads the mutableStateOf fields, so each change from connect or the launchers redraws the
     * card.
     */
    @Composable private fun Screen() {
        Column(Modifier.fillMaxSize()) {
            ToriTitleRow("QR로 연결", Modifier.padding(horizontal = ToriSpace.page, vertical = ToriSpace.lg)) {
                ToriIconButton("뒤로", R.drawable.ic_back, ::finish, Modifier.uiId("back"))
            }
            Column(Modifier.verticalScroll(rememberScrollState()).padding(ToriSpace.page),
                verticalArrangement = Arrangement.spacedBy(ToriSpace.page)) {
                ToriPortrait(ToriSpace.portrait, Modifier.align(Alignment.CenterHorizontally))
                ToriCard(Modifier.fillMaxWidth()) {
                    if (connected) {
                        Text("연결했어요", Modifier.uiId("pairing_success"), style = MaterialTheme.typography.titleMedium)
                        Text(account, style = MaterialTheme.typography.bodyMedium)
                        ToriButton("완료", ::finish, Modifier.fillMaxWidth().uiId("pairing_done"))
                    } else {
                        Text("웹에서 로그인하고 QR을 스캔해요", style = MaterialTheme.typography.titleMedium)
                        Text("1. 컴퓨터에서 pairing.example을 열어요.\n2. Google로 로그인하고 ‘연결 QR 만들기’를 눌러요.\n3. 아래 버튼으로 웹의 QR을 스캔해요.", style = MaterialTheme.typography.bodyMedium)
                        // While a claim is in flight the label changes and the button is disabled,
                        // which prevents a second scan from starting.
                        ToriButton(if (busy) "연결 중이에요" else "QR 스캔", ::scan, Modifier.fillMaxWidth().uiId("scan_qr"), enabled = !busy)
                        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                        ToriButton("웹 열기", { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(WEB))) },
                            Modifier.fillMaxWidth().uiId("open_pairing_web"), true, enabled = !busy)
                        // Opens this package's app-details settings page so the user can grant the
                        // camera permission by hand.
                        if (cameraDenied) ToriButton("카메라 권한 설정", { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) }, Modifier.fillMaxWidth(), true)
                        error?.let { Text(it, Modifier.uiId("pairing_error"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
                    }
                }
                Text("QR은 3분 동안 한 번만 사용할 수 있어요. 실행 중 화면과 접근성 정보는 연결한 서버와 모델에 전송돼요.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Carries user-facing text so connect can tell expected HTTP outcomes apart from other exceptions.
 */
private class PairingFailure(message: String) : Exception(message)
