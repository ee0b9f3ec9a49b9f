package kr.velvevia.mobileagent

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Prefs, draft key and message state are fixed at construction; each invoke passes only the new
 * text to updateMessage.
 */
private class ResultUpdateMessageFunction(private val prefs: SharedPreferences, private val draftKey: String, private val messageDelegate: MutableState<String>) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "updateMessage", "Screen\$updateMessage(Landroid/content/SharedPreferences;Ljava/lang/String;Landroidx/compose/runtime/MutableState;Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(p1: String) = updateMessage(prefs, draftKey, messageDelegate, p1)
}
