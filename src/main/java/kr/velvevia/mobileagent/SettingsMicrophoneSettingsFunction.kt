package kr.velvevia.mobileagent

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls microphoneSettings on the bound receiver, which must be a SettingsActivity.
 */
private class SettingsMicrophoneSettingsFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, SettingsActivity::class.java, "microphoneSettings", "microphoneSettings()V", 0), Function0<Any?> {
    override fun invoke() = (receiver as SettingsActivity).microphoneSettings()
}
