/*
 * Holds one immutable snapshot of the update screen: the simulated installed version and settings,
 * current check, download and install progress, and audit values such as analytics and a status
 * banner.
 */
package com.example.update

/**
 * With all defaults, nothing is being checked, both dialogs are hidden, download and install are
 * Idle, and the manifest, decision and migration status are null.
 */
data class UpdateUiState(
    // Installed environment simulation
    val installedVersionName: String = "1.2.0",
    val installedVersionCode: Int = 18,
    val applicationId: String = "com.example.app",
    val selectedChannel: ReleaseChannel = ReleaseChannel.STABLE,
    val distributionMode: DistributionMode = DistributionMode.DIRECT_WEBSITE_APK,
    val activeScenario: UpdateSimulationScenario = UpdateSimulationScenario.LIVE_STABLE_OPTIONAL,
    val autoCheckOnLaunch: Boolean = true,
    val backgroundDownloadEnabled: Boolean = true,
    val autoUpdateEnabled: Boolean = false,
    val wifiOnlyDownload: Boolean = false,

    // Runtime state
    val isChecking: Boolean = false,
    val latestManifest: UpdateManifest? = null,
    val checkDecision: UpdateCheckDecision? = null,
    val showOptionalUpdateDialog: Boolean = false,
    val showUpdateCenterSheet: Boolean = false,
    val downloadState: DownloadProgressState = DownloadProgressState.Idle,
    val installState: InstallSessionState = InstallSessionState.Idle,

    // Audit signals
    val migrationSafetyStatus: MigrationSafetyStatus? = null,
    val analytics: UpdateAnalyticsSnapshot = UpdateAnalyticsSnapshot(),
    val statusBannerMessage: String? = null
)
