package kr.velvevia.mobileagent

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * dirty is copied at construction, so invoke sees that snapshot; a later change needs a new
 * instance.
 */
private class SettingsLeaveFunction(private val dirty: Boolean, private val activity: SettingsActivity, private val practiceAfterLeaveDelegate: MutableState<Boolean>, private val confirmLeaveDelegate: MutableState<Boolean>) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "leave", "Screen\$leave(ZLkr/velvevia/mobileagent/SettingsActivity;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V", 0), Function0<Any?> {
    override fun invoke() = leave(dirty, activity, practiceAfterLeaveDelegate, confirmLeaveDelegate)
}
