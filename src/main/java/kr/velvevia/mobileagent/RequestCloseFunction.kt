package kr.velvevia.mobileagent

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls close on the bound receiver; a non-RequestActivity receiver throws ClassCastException.
 */
private class RequestCloseFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, RequestActivity::class.java, "close", "close()V", 0), Function0<Any?> {
    override fun invoke() = (receiver as RequestActivity).close()
}
