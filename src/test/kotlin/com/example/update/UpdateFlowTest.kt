/*
 * Drives the update flow end to end under Robolectric: each test builds an UpdateViewModel over a
 * fresh UpdateManager, lets its launch check run against a local UpdateStandInServer, and polls
 * uiState until the expected decision, download or install state appears. Setup resets the shared
 * install-status bus and FileProvider's static root cache and starts a new server; teardown stops
 * whichever server the field holds by then. Choices made through one view model, such as the
 * channel or remind-me-later, are expected to carry over to the next one built in the same test.
 * Results are read from the state, the started activities, the broadcasts and the posted
 * notifications.
 */
package com.example.update

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.UpdateStandInServer

@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    /**
     * The Robolectric application, used by the view models, the preferences and the shadows the
     * tests inspect.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Reassigned by mandatoryUpdateFromTheServer when it restarts the server in mandatory mode, so
     * the teardown stops the last server started.
     */
    private lateinit var server: UpdateStandInServer

    @Before fun startServer() {
        server = UpdateStandInServer.start()
        // The bus is reached without an instance, so its state outlives a test; it is reset here
        // so an earlier install result cannot satisfy a later comparison against
        // UpdateInstallStatusBus.state.
        UpdateInstallStatusBus.updateState(InstallSessionState.Idle)
        // With activity checks off, startActivity is recorded even when nothing resolves the
        // intent, so tests can read it back through nextStartedActivity; the package installer
        // test turns the check on to take the session path.
        shadowOf(app).checkActivities(false)
        // FileProvider caches its roots statically, and each test has another cache directory.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After fun stopServer() = server.stop()

    // Built as createUpdateViewModel (StateHelpersAndViewModelFactories.kt) builds it; the launch check runs from init.
    private fun newViewModel() = UpdateViewModel(UpdateManager(app)) { "customer-uid-42" }

    /**
     * Polls for up to 20 seconds: each round runs the main looper's pending tasks, then returns
     * the current state only if no check is in progress and the predicate holds, so a state caught
     * in the middle of a check is never returned even when the predicate already matches.
     */
    private fun UpdateViewModel.await(what: String, test: (UpdateUiState) -> Boolean): UpdateUiState {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            uiState.value.takeIf { !it.isChecking && test(it) }?.let { return it }
            Thread.sleep(10)
        }
        // Reports which wait timed out together with the last state seen; the throw after it is
        // there only for the non-Unit return type, as fail is declared as returning nothing.
        fail("$what not reached: ${uiState.value}")
        throw AssertionError()
    }

    /**
     * A decision exists once the launch check, or the rerun after a scenario change, has finished.
     */
    private fun UpdateViewModel.awaitDecision() = await("decision") { it.checkDecision != null }

    /**
     * single() makes the read fail unless exactly one notification has been posted;
     * "android.title" is the title extra key.
     */
    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.single().extras.getString("android.title")

    @Test
    fun optionalUpdateFromTheServerPromptsUntilRemindedLater() {
        val vm = newViewModel()
        val state = vm.awaitDecision()
        // The default scenario is expected to offer version 19 as optional and to prompt at once,
        // with the manifest's size matching the APK file the server serves.
        assertEquals(UpdateCheckDecision.OptionalUpdateAvailable(shouldPromptImmediately = true), state.checkDecision)
        assertTrue(state.showOptionalUpdateDialog)
        assertEquals(19, state.latestManifest!!.versionCode)
        assertEquals(server.apkFile.length(), state.latestManifest!!.apkSizeBytes)
        assertTrue(notificationText()!!.isNotBlank())

        // Remind-me-later must outlast this view model: the next one, built over a new
        // UpdateManager, still sees the optional update but no longer prompts or shows the dialog.
        vm.dismissRemindMeLater()
        val later = newViewModel().awaitDecision()
        assertEquals(UpdateCheckDecision.OptionalUpdateAvailable(shouldPromptImmediately = false), later.checkDecision)
        assertTrue(!later.showOptionalUpdateDialog)
    }

    @Test
    fun mandatoryUpdateFromTheServer() {
        // The running server is stopped before a mandatory one is started, and the field then
        // points at the new one for the teardown.
        server.stop()
        server = UpdateStandInServer.start(mandatory = true)
        val state = newViewModel().awaitDecision()
        assertTrue(state.checkDecision is UpdateCheckDecision.MandatoryUpdateRequired)
    }

    @Test
    fun maintenanceWindowBlocks() {
        // The channel is written before the view model exists, so its launch check already reads
        // BETA.
        UpdatePreferences(app).selectedChannel = ReleaseChannel.BETA
        // The launch decision is awaited first, so the state awaited next comes from the scenario
        // change and not from the launch check.
        val vm = newViewModel().apply { awaitDecision() }
        vm.selectSimulationScenario(UpdateSimulationScenario.MAINTENANCE_WINDOW)
        val state = vm.await("maintenance") { it.checkDecision is UpdateCheckDecision.MaintenanceModeActive }
        assertTrue((state.checkDecision as UpdateCheckDecision.MaintenanceModeActive).message.isNotBlank())
    }

    @Test
    fun tamperedSignatureAndCorruptedChecksumAreRefused() {
        UpdatePreferences(app).selectedChannel = ReleaseChannel.BETA
        val vm = newViewModel().apply { awaitDecision() }
        vm.selectSimulationScenario(UpdateSimulationScenario.TAMPERED_SIGNATURE_DRILL)
        // A tampered manifest signature is expected to surface as a SecurityRejected decision
        // carrying this error code.
        val tampered = vm.await("rejected") { it.checkDecision is UpdateCheckDecision.SecurityRejected }
        assertEquals("INVALID_MANIFEST_SIGNATURE", (tampered.checkDecision as UpdateCheckDecision.SecurityRejected).errorCode)
        // Starting a download anyway is expected to end in a SIGNATURE_INVALID failure.
        vm.startDownloadAndInstall(app)
        val refused = vm.await("download refused") { it.downloadState is DownloadProgressState.Failed }
        assertEquals(DownloadErrorType.SIGNATURE_INVALID, (refused.downloadState as DownloadProgressState.Failed).errorType)

        // The checksum drill gives an optional update that passes the decision step; only the
        // downloaded bytes are expected to fail verification.
        vm.selectSimulationScenario(UpdateSimulationScenario.CORRUPTED_CHECKSUM_DRILL)
        vm.await("optional") { it.checkDecision is UpdateCheckDecision.OptionalUpdateAvailable }
        vm.startDownloadAndInstall(app)
        val corrupted = vm.await("checksum refused") { it.downloadState is DownloadProgressState.Failed }
        assertEquals(DownloadErrorType.CHECKSUM_MISMATCH, (corrupted.downloadState as DownloadProgressState.Failed).errorType)
        assertEquals("CHECKSUM_MISMATCH", corrupted.analytics.lastFailureCode)
        // After the checksum mismatch the partial staging file for that version code is expected
        // to be gone, checked through a freshly built UpdateManager.
        assertTrue(!UpdateManager(app).downloadManager.getStagingPartFile(corrupted.latestManifest!!.versionCode).exists())
    }

    @Test
    fun aCollectorThatStopsEarlyEndsTheDownloadWithoutAnError() = runBlocking {
        val manager = UpdateManager(app)
        val manifest = manager.repository.buildSignedManifestForChannelAndScenario(ReleaseChannel.BETA)
        // take(2) aborts the flow from inside the collector once two states have arrived; the test
        // expects both to be Downloading and expects no failure state or exception to escape
        // runBlocking.
        val states = flow { downloadAndVerifyApk(manifest, manager.downloadManager) }.take(2).toList()
        assertTrue(states.all { it is DownloadProgressState.Downloading })
    }

    @Test
    fun anotherScenarioStopsTheDownloadOfTheOldManifest() {
        UpdatePreferences(app).selectedChannel = ReleaseChannel.BETA
        val vm = newViewModel().apply { awaitDecision() }
        // The download of the BETA manifest is started and, without waiting, the scenario is
        // switched.
        vm.startDownloadAndInstall(app)
        vm.selectSimulationScenario(UpdateSimulationScenario.MAINTENANCE_WINDOW)
        vm.await("maintenance") { it.checkDecision is UpdateCheckDecision.MaintenanceModeActive }
        // About half a second of sleeping and idling gives any emission still coming from the old
        // download time to reach the state before the check.
        repeat(50) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        // The state is expected back at Idle, so progress from the abandoned download must not
        // overwrite it.
        assertEquals(DownloadProgressState.Idle, vm.uiState.value.downloadState)
    }

    @Test
    fun interruptedDownloadPausesAndResumesByRangeThenVerifiesAndOpensTheInstaller() {
        // Lets the install-from-unknown-sources check pass so the flow can reach the installer
        // after verifying.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val vm = newViewModel().apply { awaitDecision() }
        vm.selectSimulationScenario(UpdateSimulationScenario.INTERRUPTED_DOWNLOAD_DRILL)
        vm.awaitDecision()
        vm.startDownloadAndInstall(app)
        // The drill is expected to break the first transfer with a failure that reports it can
        // resume.
        val interrupted = vm.await("interrupted") { it.downloadState is DownloadProgressState.Failed }
        assertTrue((interrupted.downloadState as DownloadProgressState.Failed).canResume)

        vm.pauseActiveDownload()
        val paused = vm.uiState.value.downloadState as DownloadProgressState.Paused
        // The partial size must lie strictly between zero and the full APK length, at least 1 byte
        // and at most length − 1.
        assertTrue(paused.bytesDownloaded in 1 until server.apkFile.length())
        vm.toggleDownloadPauseResume(app)
        val done = vm.await("completed") { it.downloadState is DownloadProgressState.Completed }
        // Exactly one ranged request is expected, open-ended from the paused byte count, e.g.
        // bytes=1024- after 1024 bytes were kept.
        assertEquals(listOf("bytes=${paused.bytesDownloaded}-"), server.rangeRequests)
        val apk = (done.downloadState as DownloadProgressState.Completed).apkFile
        // Byte-for-byte equality with the served file shows the two pieces were joined in order.
        assertTrue(apk.readBytes().contentEquals(server.apkFile.readBytes()))

        val installState = vm.await("installer") { it.installState is InstallSessionState.AwaitingUserConfirmation }
        // With activity checks off the ACTION_VIEW intent is recorded, and its content URI must
        // carry the app's FileProvider authority.
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("com.aistudio.heybuddy.vxqmkr.update.fileprovider", view.data!!.authority)
        // One download and one install are each counted once, even though the transfer failed and
        // was resumed along the way.
        assertTrue(installState.analytics.installedCount == 1 && installState.analytics.downloadedCount == 1)
        assertTrue(notificationText()!!.isNotBlank())
    }

    @Test
    fun packageInstallerResultReachesTheReceiverAndTheBus() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(app).checkActivities(true) // no activity takes the FileProvider intent: session path
        val vm = newViewModel().apply { awaitDecision() }
        vm.startDownloadAndInstall(app)
        vm.await("download") { it.downloadState is DownloadProgressState.Completed }
        // The session was committed to the receiver; the installer answers through that intent.
        val committed = shadowOf(app).broadcastIntents.first { it.action == "com.aistudio.heybuddy.vxqmkr.ACTION_INSTALL_COMMIT" }
        // A copy of the committed intent keeps its action and extras and adds a success status,
        // answering as the package installer would.
        app.sendBroadcast(Intent(committed).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        val installed = vm.await("installed") { it.installState is InstallSessionState.InstalledSuccessfully }
        // The installed version code is the manifest's 19, and the bus must hold the same state
        // the view model shows.
        assertEquals(19, (installed.installState as InstallSessionState.InstalledSuccessfully).versionCode)
        assertEquals(installed.installState, UpdateInstallStatusBus.state.value)
    }

    @Test
    fun channelAndModeAreKeptAndStoreModeOpensTheApkUrl() {
        val vm = newViewModel().apply { awaitDecision() }
        // Both selections are expected to persist: the second view model below reads them back
        // without being told them.
        vm.selectReleaseChannel(ReleaseChannel.INTERNAL)
        vm.selectDistributionMode(DistributionMode.PLAY_STORE_COMPLIANT)
        val reopened = newViewModel()
        val state = reopened.awaitDecision()
        assertEquals(ReleaseChannel.INTERNAL, state.selectedChannel)
        assertEquals(DistributionMode.PLAY_STORE_COMPLIANT, state.distributionMode)
        reopened.startDownloadAndInstall(app)
        // In PLAY_STORE_COMPLIANT mode starting the update is expected to launch an activity whose
        // data is the manifest's APK URL.
        assertEquals(state.latestManifest!!.apkUrl, shadowOf(app).nextStartedActivity.dataString)
    }
}
