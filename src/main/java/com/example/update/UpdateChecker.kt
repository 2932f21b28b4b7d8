package com.example.update

/**
 * Turns a fetched manifest into a decision for the installed build. The order decides: a manifest
 * whose signature or package does not check out is rejected first, then maintenance mode blocks,
 * then the version code, the minimum supported version and the mandatory flag, and last the
 * remind-later snooze (a manual check always prompts).
 */
class UpdateChecker {
    fun evaluateManifest(
        packageName: String,
        installedVersionCode: Int,
        installedVersionName: String,
        manifest: UpdateManifest,
        remindedLaterVersion: Int,
        isManualUserCheck: Boolean
    ): UpdateCheckDecision {
        val signature = ApkIntegrityVerifier.verifyManifestSignature(manifest)
        if (signature is VerificationResult.Invalid) {
            return UpdateCheckDecision.SecurityRejected(signature.errorCode, signature.reason)
        }
        if (manifest.applicationId != packageName) {
            return UpdateCheckDecision.SecurityRejected(
                "PACKAGE_NAME_MISMATCH",
                "Manifest package '${manifest.applicationId}' does not match installed app '$packageName'."
            )
        }
        if (manifest.remoteConfig.maintenanceMode) {
            return UpdateCheckDecision.MaintenanceModeActive(manifest.remoteConfig.maintenanceMessage)
        }
        if (manifest.versionCode <= installedVersionCode) {
            return UpdateCheckDecision.UpToDate(installedVersionName)
        }
        if (installedVersionCode < manifest.minimumSupportedVersion) {
            return UpdateCheckDecision.MandatoryUpdateRequired(
                "v$installedVersionName (build $installedVersionCode) is below the minimum supported build " +
                    "${manifest.minimumSupportedVersion}. Update to v${manifest.latestVersion} to continue."
            )
        }
        if (manifest.mandatory) {
            return UpdateCheckDecision.MandatoryUpdateRequired(
                "v${manifest.latestVersion} is a required update. Install it to continue."
            )
        }
        return UpdateCheckDecision.OptionalUpdateAvailable(
            shouldPromptImmediately = isManualUserCheck || remindedLaterVersion != manifest.versionCode
        )
    }
}
