package kr.velvevia.mobileagent

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls notificationSettings on the bound receiver, which must be a SettingsActivity.
 */
private class SettingsNotificationSettingsFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, SettingsActivity::class.java, "notificationSettings", "notificationSettings()V", 0), Function0<Any?> {
    override fun invoke() = (receiver as SettingsActivity).notificationSettings()
}
