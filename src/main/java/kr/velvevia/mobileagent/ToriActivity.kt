/*
 * Base activity that draws edge to edge behind transparent light system bars and keeps a
 * process-wide count of started instances, which hasVisibleUi exposes.
 */
package kr.velvevia.mobileagent

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge

open class ToriActivity : ComponentActivity() {
    companion object {
        /**
         * Incremented in onStart and decremented in onStop, so hasVisibleUi is true while any
         * subclass instance is started.
         */
        private var visible = 0; @JvmStatic
        fun hasVisibleUi() = visible > 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
    }

    override fun onStart() { super.onStart(); visible++ }
    override fun onStop() { visible--; super.onStop() }
}
