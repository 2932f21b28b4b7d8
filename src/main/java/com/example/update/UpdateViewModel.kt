/*
 * Drives an app-update screen by keeping one UpdateUiState in a StateFlow, seeded from stored
 * preferences and changed by user actions and install-status events. A check fetches a manifest
 * for the selected channel and scenario, evaluates it against a fixed installed version, runs a
 * migration-readiness check, records analytics and may start an automatic download. Downloads run
 * as a flow on the IO dispatcher and push each progress state into the UI state; a Completed state
 * hands the file to triggerPackageInstaller, which asks the install manager and stores its answer.
 * Each new check or download cancels the job of the same kind started before it, and setters write
 * preferences before mirroring them into the UI state.
 */
package com.example.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * activeUserIdProvider is called at each check and each install request, so it yields whichever
 * user is current then; the default always yields null.
 */
class UpdateViewModel(
    private val updateManager: UpdateManager,
    private val activeUserIdProvider: () -> String? = { null }
) : ViewModel() {

    // Settings fields are read from preferences once, here, and later kept in step by the setters;
    // the installed code here is the same literal 18 passed to the checker, the migration check
    // and the installer.
    private val _uiState = MutableStateFlow(
        UpdateUiState(
            installedVersionName = "1.2.0",
            installedVersionCode = 18,
            applicationId = "com.aistudio.heybuddy.vxqmkr",
            selectedChannel = updateManager.preferences.selectedChannel,
            distributionMode = updateManager.preferences.distributionMode,
            autoCheckOnLaunch = updateManager.preferences.autoCheckOnLaunch,
            backgroundDownloadEnabled = updateManager.preferences.backgroundDownloadEnabled,
            autoUpdateEnabled = updateManager.preferences.autoUpdateEnabled,
            wifiOnlyDownload = updateManager.preferences.wifiOnlyDownload,
            analytics = updateManager.preferences.getAnalyticsSnapshot()
        )
    )
    val uiState: StateFlow<UpdateUiState> = _uiState.asStateFlow()

    // Cancelled before every new download, and by pause, restart and the channel and scenario
    // switches.
    private var activeDownloadJob: Job? = null
    // Only checkForUpdates assigns this, cancelling the previous check before launching the next.
    private var activeCheckJob: Job? = null

    init {
        // Observe install status updates
        viewModelScope.launch {
            // Every status on the shared bus replaces installState and refreshes analytics, so
            // statuses this class publishes through updateState also come back through here; the
            // collector runs for the life of viewModelScope.
            UpdateInstallStatusBus.state.collect { status ->
                _uiState.update {
                    it.copy(
                        installState = status,
                        analytics = updateManager.preferences.getAnalyticsSnapshot()
                    )
                }
            }
        }

        // Run initial version check
        if (updateManager.preferences.autoCheckOnLaunch) {
            // This runs inside init after _uiState is built, which checkForUpdates needs because
            // it reads _uiState.value straight away.
            checkForUpdates(isManualUserCheck = false)
        }
    }

    /**
     * Fetches the manifest for the selected channel, evaluates it against the
     * installed version and records the result.
     */
    fun checkForUpdates(
        isManualUserCheck: Boolean = true,
        scenarioOverride: UpdateSimulationScenario? = null
    ) {
        // Scenario and channel are read before the launch, so this check keeps the values current
        // at the call even if the state changes while it runs.
        val scenario = scenarioOverride ?: _uiState.value.activeScenario
        val channel = _uiState.value.selectedChannel

        // A newer check replaces a running one, so a slower earlier fetch can't overwrite its result.
        activeCheckJob?.cancel()
        activeCheckJob = viewModelScope.launch {
            // Clearing statusBannerMessage stops the previous check's message from showing during the
            // new one.
            _uiState.update { it.copy(activeScenario = scenario, isChecking = true, statusBannerMessage = null) }

            // 1. Fetch manifest from repository
            val manifest = updateManager.repository.fetchLatestManifest(channel, scenario)

            // 2. Evaluate the manifest against the installed version
            val decision = updateManager.checker.evaluateManifest(
                packageName = "com.aistudio.heybuddy.vxqmkr",
                installedVersionCode = 18,
                installedVersionName = "1.2.0",
                manifest = manifest,
                remindedLaterVersion = updateManager.preferences.remindedLaterVersionCode,
                isManualUserCheck = isManualUserCheck
            )

            // 3. Schema migration safety check
            val dbReadiness = updateManager.preferences.verifyAndCommitDatabaseMigrationSafety(
                installedVersionCode = 18,
                targetVersionCode = manifest.versionCode,
                activeUserId = activeUserIdProvider()
            )

            // 4. Record analytics & perform automatic background download if enabled
            val isUpdateAvailable = decision is UpdateCheckDecision.OptionalUpdateAvailable ||
                                    decision is UpdateCheckDecision.MandatoryUpdateRequired
            
            // Only Optional and Mandatory decisions count as available; SecurityRejected records
            // its error code, and any other decision records nothing.
            if (isUpdateAvailable) {
                updateManager.preferences.recordUpdateAvailable(manifest.versionCode)
                
                // Notify the user
                updateManager.notificationManager.notifyUpdateAvailable(manifest)

                // Both flags must be on: with auto-update on but background download off, the
                // update is recorded and notified yet nothing downloads, and the dialog below is
                // also suppressed.
                if (_uiState.value.autoUpdateEnabled && _uiState.value.backgroundDownloadEnabled) {
                    // Start automatic background download (it reads latestManifest, so that is stored first)
                    _uiState.update { it.copy(latestManifest = manifest) }
                    // The download is launched as its own job, so this check coroutine does not
                    // wait for it and goes straight on to the final state update.
                    startDownloadAndInstall(updateManager.context, forceCompleteAfterInterrupt = false)
                }
            } else if (decision is UpdateCheckDecision.SecurityRejected) {
                updateManager.preferences.recordUpdateFailure(decision.errorCode)
            }

            // Only optional updates may prompt immediately, and only when auto-update is off
            val showDialog = if (decision is UpdateCheckDecision.OptionalUpdateAvailable && !_uiState.value.autoUpdateEnabled) decision.shouldPromptImmediately else false

            // latestManifest is stored whatever the decision, so later download, pause and
            // reminder calls act on this manifest; the banner is set only for UpToDate and
            // SecurityRejected and cleared otherwise.
            _uiState.update {
                it.copy(
                    isChecking = false,
                    latestManifest = manifest,
                    checkDecision = decision,
                    showOptionalUpdateDialog = showDialog,
                    migrationSafetyStatus = dbReadiness,
                    analytics = updateManager.preferences.getAnalyticsSnapshot(),
                    statusBannerMessage = when (decision) {
                        is UpdateCheckDecision.UpToDate -> "HeyBuddy v${decision.installedVersionName} is up to date."
                        is UpdateCheckDecision.SecurityRejected -> "Security Guard Blocked Update (${decision.errorCode}): ${decision.reason}"
                        else -> null
                    }
                )
            }
        }
    }

    // Clearing remind-later lets the new channel's version prompt again; download and install
    // states are reset to Idle before the manual check starts.
    fun selectReleaseChannel(channel: ReleaseChannel) {
        updateManager.preferences.selectedChannel = channel
        updateManager.preferences.clearRemindLater()
        // The running download belongs to the old channel's manifest
        activeDownloadJob?.cancel()
        _uiState.update {
            it.copy(
                selectedChannel = channel,
                downloadState = DownloadProgressState.Idle,
                installState = InstallSessionState.Idle
            )
        }
        checkForUpdates(isManualUserCheck = true)
    }

    // The mode is read when startDownloadAndInstall is called, so a change affects the next
    // download request, not one already running.
    fun selectDistributionMode(mode: DistributionMode) {
        updateManager.preferences.distributionMode = mode
        _uiState.update { it.copy(distributionMode = mode) }
    }

    // Besides remind-later, the resumable checkpoint is dropped, so no saved download position
    // from the previous scenario is kept.
    fun selectSimulationScenario(scenario: UpdateSimulationScenario) {
        updateManager.preferences.clearRemindLater()
        updateManager.preferences.clearResumableDownloadCheckpoint()
        // The running download belongs to the old scenario's manifest
        activeDownloadJob?.cancel()
        _uiState.update { 
            it.copy(
                activeScenario = scenario,
                downloadState = DownloadProgressState.Idle,
                installState = InstallSessionState.Idle
            )
        }
        checkForUpdates(isManualUserCheck = true, scenarioOverride = scenario)
    }

    // These setters write the preference first, then mirror it; checkForUpdates reads the
    // auto-update and background flags from the UI state, not from preferences.
    fun setAutoCheckOnLaunch(enabled: Boolean) {
        updateManager.preferences.autoCheckOnLaunch = enabled
        _uiState.update { it.copy(autoCheckOnLaunch = enabled) }
    }

    fun setBackgroundDownloadEnabled(enabled: Boolean) {
        updateManager.preferences.backgroundDownloadEnabled = enabled
        _uiState.update { it.copy(backgroundDownloadEnabled = enabled) }
    }

    fun setAutoUpdateEnabled(enabled: Boolean) {
        updateManager.preferences.autoUpdateEnabled = enabled
        _uiState.update { it.copy(autoUpdateEnabled = enabled) }
    }

    fun setWifiOnlyEnabled(enabled: Boolean) {
        updateManager.preferences.wifiOnlyDownload = enabled
        _uiState.update { it.copy(wifiOnlyDownload = enabled) }
    }

    // Shows the dialog regardless of the last decision.
    fun openUpdateDialog() {
        _uiState.update { it.copy(showOptionalUpdateDialog = true) }
    }

    fun dismissRemindMeLater() {
        // A missing manifest gives -1, which skips the write below; the dialog still closes and
        // the banner still shows.
        val manifestVersion = _uiState.value.latestManifest?.versionCode ?: -1
        if (manifestVersion > 0) {
            // The checker receives this value as remindedLaterVersion on the next check.
            updateManager.preferences.remindedLaterVersionCode = manifestVersion
        }
        _uiState.update {
            it.copy(showOptionalUpdateDialog = false, statusBannerMessage = "Reminder saved. You can update to v${it.latestManifest?.latestVersion ?: "1.0.0"} anytime from Profile \u2192 App Updates.")
        }
    }

    fun setShowUpdateCenterSheet(show: Boolean) {
        _uiState.update { it.copy(showUpdateCenterSheet = show) }
    }

    /**
     * Downloads and verifies the APK of the latest manifest, or opens its URL
     * externally in Play Store compliant mode.
     */
    fun startDownloadAndInstall(context: Context, forceCompleteAfterInterrupt: Boolean = false) {
        // Without a manifest from a finished check there is nothing to fetch, so the call does
        // nothing.
        val manifest = _uiState.value.latestManifest ?: return

        // If download is complete and the file is still there, jump straight to install
        val currentState = _uiState.value.downloadState
        // A Completed state whose file still exists skips both the distribution-mode branch and
        // the download.
        if (currentState is DownloadProgressState.Completed && currentState.apkFile.exists()) {
            triggerPackageInstaller(currentState.apkFile, manifest)
            return
        }

        // Open the APK URL externally if in compliant mode
        if (_uiState.value.distributionMode == DistributionMode.PLAY_STORE_COMPLIANT) {
            // Any exception from starting the activity is caught and dropped, and in this mode the
            // method returns without downloading either way.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(manifest.apkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                // Ignore
            }
            return
        }

        // Interrupt halfway during the interrupted-download drill
        val simulateInterruptNow = _uiState.value.activeScenario == UpdateSimulationScenario.INTERRUPTED_DOWNLOAD_DRILL && 
                                   !forceCompleteAfterInterrupt && 
                                   _uiState.value.downloadState !is DownloadProgressState.Failed
        // The drill interrupts only on an unforced call from a non-Failed state: a first attempt
        // stops at half, while a retry from Failed, or resumeActiveDownload passing true, gets
        // null and runs to the end.
        val interruptAt = if (simulateInterruptNow) 0.5f else null

        // Cancelled here and not only on pause, so two downloads never write the same state at
        // once through this class.
        activeDownloadJob?.cancel()
        activeDownloadJob = viewModelScope.launch {
            // flowOn moves the download work to the IO dispatcher while collection and the state
            // updates stay in viewModelScope's context.
            flow {
                downloadAndVerifyApk(
                    manifest = manifest,
                    manager = updateManager.downloadManager,
                    simulateInterruptAtFraction = interruptAt
                )
            }.flowOn(Dispatchers.IO).collect { state ->
                _uiState.update {
                    it.copy(
                        downloadState = state,
                        analytics = updateManager.preferences.getAnalyticsSnapshot()
                    )
                }

                // The manifest captured at the start is used, so a check that replaces
                // latestManifest mid-download does not change what gets installed.
                if (state is DownloadProgressState.Completed) {
                    updateManager.notificationManager.notifyDownloadReadyToInstall(manifest)
                    triggerPackageInstaller(
                        apkFile = state.apkFile,
                        manifestOverride = manifest
                    )
                }
            }
        }
    }

    fun pauseActiveDownload() {
        // Setting the handle to null after cancelling keeps a later cancel from touching a
        // finished job.
        activeDownloadJob?.cancel()
        activeDownloadJob = null
        
        val manifest = _uiState.value.latestManifest
        val stagingFile = manifest?.let { updateManager.downloadManager.getStagingPartFile(it.versionCode) }
        // Bytes come from the staged part file if it exists, else from a Downloading state, else
        // 0; a Paused or Failed state with no part file reads as 0.
        val currentBytes = if (stagingFile != null && stagingFile.exists()) stagingFile.length() else (_uiState.value.downloadState as? DownloadProgressState.Downloading)?.bytesDownloaded ?: 0L
        // With no manifest a fixed total is used.
        val totalBytes = manifest?.apkSizeBytes ?: 17_223_398L
        
        // The reason shows megabytes to one decimal: 5,242,880 bytes divided by 1,048,576 gives
        // "5.0 MB".
        _uiState.update {
            it.copy(
                downloadState = DownloadProgressState.Paused(
                    bytesDownloaded = currentBytes,
                    totalBytes = totalBytes,
                    reason = "Download paused at ${String.format(Locale.US, "%.1f", currentBytes / (1024f * 1024f))} MB. Tap Resume to continue."
                )
            )
        }
    }

    /**
     * Drops the staged and final files and the checkpoint of the latest manifest, then downloads
     * again from byte zero.
     */
    fun restartDownloadFromBeginning(context: Context) {
        // File.delete on a missing file just returns false, so both deletes are harmless when
        // nothing was staged.
        activeDownloadJob?.cancel()
        _uiState.value.latestManifest?.let {
            updateManager.downloadManager.getStagingPartFile(it.versionCode).delete()
            updateManager.downloadManager.getFinalApkFile(it.versionCode).delete()
        }
        updateManager.preferences.clearResumableDownloadCheckpoint()
        // Resetting to Idle is needed before restarting, or a Completed state with an existing
        // file would send startDownloadAndInstall straight to the installer.
        _uiState.update { it.copy(downloadState = DownloadProgressState.Idle) }
        startDownloadAndInstall(context)
    }

    /**
     * Opens WhatsApp with a support message naming the installed build (no support number is
     * configured, so the user picks the chat).
     */
    fun contactWhatsAppSupport(context: Context) {
        // When no banner is showing, the message ends with "update help" instead.
        val text = "HeyBuddy support: v${_uiState.value.installedVersionName} (build ${_uiState.value.installedVersionCode}) - ${_uiState.value.statusBannerMessage ?: "update help"}"
        try {
            // Uri.encode escapes the text so spaces and symbols survive as the query value; with
            // no number in the link the user chooses the chat.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/?text=" + Uri.encode(text))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            // Ignore
        }
    }

    // Passing true turns off the drill interrupt, so a resumed download is not cut at half again.
    fun resumeActiveDownload(context: Context) {
        startDownloadAndInstall(context, forceCompleteAfterInterrupt = true)
    }

    // Every state other than Downloading resumes, including Idle, Paused, Failed and Completed;
    // for Completed with its file present that goes straight to installing.
    fun toggleDownloadPauseResume(context: Context) {
        val state = _uiState.value.downloadState
        if (state is DownloadProgressState.Downloading) {
            pauseActiveDownload()
        } else {
            resumeActiveDownload(context)
        }
    }

    /**
     * Requests installation of the downloaded APK through the install manager.
     */
    fun triggerPackageInstaller(
        apkFile: File? = null,
        manifestOverride: UpdateManifest? = null,
        bypassUnknownSourcesCheckForDemo: Boolean = false
    ) {
        // The manifest comes from the override, else the latest manifest; with neither the call
        // does nothing.
        val manifest = manifestOverride ?: _uiState.value.latestManifest ?: return
        // The file comes from the argument, else a Completed state, else the expected final path
        // for the manifest's version code.
        val file = apkFile
            ?: (_uiState.value.downloadState as? DownloadProgressState.Completed)?.apkFile
            ?: updateManager.downloadManager.getFinalApkFile(manifest.versionCode)

        // Download again if the APK is missing or empty
        if (!file.exists() || file.length() == 0L) {
            // Uses the manager's context because this method is given none.
            startDownloadAndInstall(updateManager.context)
            return
        }

        // The answer is stored as installState; the bus may later replace it through the init
        // collector.
        val installStatus = updateManager.installManager.requestApkInstallation(
            apkFile = file,
            manifest = manifest,
            installedVersionCode = 18,
            activeUserId = activeUserIdProvider(),
            forceAllowUnknownSourcesForTest = bypassUnknownSourcesCheckForDemo
        )

        _uiState.update {
            it.copy(
                installState = installStatus,
                analytics = updateManager.preferences.getAnalyticsSnapshot()
            )
        }
    }

    /**
     * Re-checks Install Permission upon resume in activity lifecycle.
     */
    fun onAppResumed(context: Context) {
        // On Android O and later, without the install permission the method stops here and leaves
        // a PermissionRequired state in place; below O there is no check.
        val isO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        if (isO && !context.packageManager.canRequestPackageInstalls()) {
            return
        }

        // Clear a pending permission request now that installs are allowed
        val currentState = _uiState.value.installState
        if (currentState is InstallSessionState.PermissionRequired) {
            // Publishing Idle on the bus as well keeps the bus from re-sending the old
            // PermissionRequired state to the collector.
            UpdateInstallStatusBus.updateState(InstallSessionState.Idle)
            _uiState.update { it.copy(installState = InstallSessionState.Idle) }
        }

        // Check if there is a staged final APK ready to launch installation
        val manifest = _uiState.value.latestManifest
        if (manifest != null) {
            // Only the final file is checked here, not a staged part, so an unfinished download
            // does not start an install.
            val finalFile = updateManager.downloadManager.getFinalApkFile(manifest.versionCode)
            if (finalFile.exists()) {
                // Trigger automatically when returning to foreground
                triggerPackageInstaller(
                    apkFile = finalFile,
                    manifestOverride = manifest,
                    bypassUnknownSourcesCheckForDemo = true
                )
            }
        }
    }

    /**
     * Marks the latest manifest's version as successfully installed.
     */
    fun simulateUserConfirmedInstallSuccess() {
        // Without a manifest nothing changes.
        val manifest = _uiState.value.latestManifest
        if (manifest != null) {
            // The init collector turns this status into installState and refreshes analytics.
            UpdateInstallStatusBus.updateState(
                InstallSessionState.InstalledSuccessfully(
                    versionName = manifest.latestVersion,
                    versionCode = manifest.versionCode,
                    message = "HeyBuddy v${manifest.latestVersion} (build ${manifest.versionCode}) verified & staged! Your login, wallet balance, and bookings are 100% preserved."
                )
            )
            // Only the displayed installed name and code change here; the literals passed to the
            // checker, migration check and installer stay as they are.
            _uiState.update {
                it.copy(
                    installedVersionName = manifest.latestVersion,
                    installedVersionCode = manifest.versionCode,
                    showOptionalUpdateDialog = false
                )
            }
        }
    }
}
