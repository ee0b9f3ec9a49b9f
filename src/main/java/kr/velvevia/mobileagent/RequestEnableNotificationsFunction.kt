package kr.velvevia.mobileagent

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls enableNotifications on the bound receiver, which must be a RequestActivity.
 */
private class RequestEnableNotificationsFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, RequestActivity::class.java, "enableNotifications", "enableNotifications()V", 0), Function0<Any?> {
    override fun invoke() = (receiver as RequestActivity).enableNotifications()
}
