package kr.velvevia.mobileagent

/**
 * Private to this file, so only code in this file can throw it or catch it by type.
 */
private class PairingFailure(message: String) : Exception(message)
