package kr.velvevia.mobileagent

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver must be a ResultActivity, or invoke throws ClassCastException.
 */
private class ResultFinishFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, ResultActivity::class.java, "finish", "finish()V", 0), Function0<Any?> {
    override fun invoke() = (receiver as ResultActivity).finish()
}
