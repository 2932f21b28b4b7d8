package com.example.update

/**
 * What a check concluded about the latest manifest for the installed build.
 */
sealed class UpdateCheckDecision {
    data class OptionalUpdateAvailable(val shouldPromptImmediately: Boolean) : UpdateCheckDecision()
    data class MandatoryUpdateRequired(val reason: String) : UpdateCheckDecision()
    data class SecurityRejected(val errorCode: String, val reason: String) : UpdateCheckDecision()
    data class UpToDate(val installedVersionName: String) : UpdateCheckDecision()
    data class MaintenanceModeActive(val message: String) : UpdateCheckDecision()
}
