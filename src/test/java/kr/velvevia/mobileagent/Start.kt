/*
 * Starts StandIn and launches MainActivity through a launcher intent carrying the server and token
 * extras, which MainActivity stores. It then prints the full semantics tree of every root.
 */
package kr.velvevia.mobileagent

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The start command (see README): opens the app as the launcher does and prints its screen. */
@RunWith(AndroidJUnit4::class)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun launch() {
        StandIn.start()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(context, MainActivity::class.java)
            .putExtra("server", StandIn.URL).putExtra("token", StandIn.TOKEN)
        ActivityScenario.launch<MainActivity>(intent)
        rule.waitForIdle()
        // A maxDepth of Int.MAX_VALUE prints the whole tree rather than just its top levels.
        println(rule.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
    }
}
