package kr.velvevia.mobileagent

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Behaves like RequestCloseFunction: invoking calls close on the bound RequestActivity.
 */
private class RequestCloseFunctionAlt(receiver: Any?) : FunctionReferenceImpl(0, receiver, RequestActivity::class.java, "close", "close()V", 0), Function0<Any?> {
    override fun invoke() = (receiver as RequestActivity).close()
}
