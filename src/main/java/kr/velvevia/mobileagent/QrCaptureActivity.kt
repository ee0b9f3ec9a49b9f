/*
 * Restyles the inherited scanner screen by turning on the texture-view preview and giving the
 * status text token-based size, colors and padding, then keeps that text above the system bars
 * through an insets listener.
 */
package kr.velvevia.mobileagent

import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

class QrCaptureActivity : CaptureActivity() {
    override fun initializeContent(): DecoratedBarcodeView {
        val scanner = super.initializeContent()
        scanner.barcodeView.isUseTextureView = true
        val status = scanner.statusView
        val density = resources.displayMetrics.density
        // setTextSize(float) reads the value as sp, so the token scales with the user's font
        // setting.
        status.textSize = DesignTokens.TYPE_BODY.toFloat()
        status.setTextColor(getColor(R.color.tori_on_primary))
        status.setBackgroundColor(getColor(R.color.tori_overlay_background))
        val padding = DesignTokens.SPACE_MD.dp(density)
        status.setPadding(padding, padding, padding, padding)
        // Keep the status text clear of the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(scanner) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The cast needs the status view's parent to be a FrameLayout.
            val params = status.layoutParams as FrameLayout.LayoutParams
            params.bottomMargin = bars.bottom + DesignTokens.SPACE_2XL.dp(density)
            status.layoutParams = params
            insets
        }
        // Asks for insets now, so the listener runs on first layout.
        ViewCompat.requestApplyInsets(scanner)
        return scanner
    }

    /**
     * Truncates, so 5 at density 1.5 gives 7.
     */
    private fun Int.dp(density: Float) = (this * density).toInt()
}
