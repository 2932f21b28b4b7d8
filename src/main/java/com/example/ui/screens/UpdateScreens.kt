package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.theme.buddyAmber
import com.example.ui.theme.buddyCharcoal
import com.example.ui.theme.buddyCrimson
import com.example.ui.theme.buddyDarkInk
import com.example.ui.theme.buddyEmerald
import com.example.ui.theme.buddySlate
import com.example.ui.theme.buddySurfaceWhite
import com.example.ui.theme.buddyWarmIvory
import com.example.update.DistributionMode
import com.example.update.DownloadProgressState
import com.example.update.InstallSessionState
import com.example.update.ReleaseChannel
import com.example.update.UpdateSimulationScenario
import com.example.update.UpdateUiState

/** One line for the download and install progress of the update state. */
private fun progressLine(state: UpdateUiState): String? {
    val download = when (val d = state.downloadState) {
        DownloadProgressState.Idle -> null
        is DownloadProgressState.Downloading -> "Downloading ${(d.progressFraction * 100).toInt()}% (${d.bytesDownloaded / 1024} of ${d.totalBytes / 1024} KB)"
        is DownloadProgressState.VerifyingIntegrity -> "Verifying SHA-256…"
        is DownloadProgressState.Completed -> "Downloaded and verified (SHA-256 ${d.verifiedSha256.take(12)}…)"
        is DownloadProgressState.Failed -> "Download failed: ${d.message}"
        is DownloadProgressState.Paused -> d.reason
    }
    val install = when (val i = state.installState) {
        InstallSessionState.Idle -> null
        is InstallSessionState.PreparingSession -> "Preparing installer for v${i.versionName}…"
        is InstallSessionState.AwaitingUserConfirmation -> i.message
        is InstallSessionState.InstalledSuccessfully -> i.message
        is InstallSessionState.CancelledByUser -> i.message
        is InstallSessionState.Failed -> "Install failed (${i.errorCode}): ${i.message}"
        is InstallSessionState.PermissionRequired -> i.explanation
    }
    return listOfNotNull(download, install, state.statusBannerMessage).joinToString("\n").ifEmpty { null }
}

@Composable
private fun UpdateSummary(state: UpdateUiState) {
    val manifest = state.latestManifest
    Text(
        text = if (manifest != null) "HeyBuddy v${manifest.latestVersion} (build ${manifest.versionCode}) · ${manifest.formattedSizeMb}"
        else "Installed v${state.installedVersionName} (build ${state.installedVersionCode})",
        fontWeight = FontWeight.Bold,
        color = buddyCharcoal
    )
    manifest?.releaseNotes?.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall, color = buddySlate) }
    (state.downloadState as? DownloadProgressState.Downloading)?.let {
        LinearProgressIndicator(progress = { it.progressFraction }, color = buddyAmber, modifier = Modifier.fillMaxWidth())
    }
    progressLine(state)?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = buddySlate) }
}

@Composable
private fun AmberButton(text: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = buddyAmber, contentColor = buddyDarkInk)
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = buddyCharcoal)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun FullScreenPanel(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxSize(), color = buddyWarmIvory) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content
        )
    }
}

@Composable
fun MaintenanceModeFullScreen(
    message: String,
    onRetryConnection: () -> Unit,
    onWhatsAppSupportClick: () -> Unit
) {
    FullScreenPanel {
        Text("Scheduled maintenance", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = buddyCharcoal)
        Text(message, textAlign = TextAlign.Center, color = buddySlate)
        AmberButton("Retry connection", onRetryConnection)
        OutlinedButton(onClick = onWhatsAppSupportClick, modifier = Modifier.fillMaxWidth()) { Text("WhatsApp support") }
    }
}

@Composable
fun MandatoryUpdateFullScreen(
    state: UpdateUiState,
    decision: String,
    onInstallMandatoryClick: (Boolean) -> Unit,
    onDownloadClick: () -> Unit,
    onInstallClick: () -> Unit,
    onVerifyClick: () -> Unit,
    onRetryRoutingClick: () -> Unit,
    onSwitchMirrorClick: () -> Unit
) {
    FullScreenPanel {
        Text("Update required", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = buddyCrimson)
        Text(decision, textAlign = TextAlign.Center, color = buddySlate)
        UpdateSummary(state)
        AmberButton("Update now") { onInstallMandatoryClick(false) }
        TextButton(onClick = { onInstallMandatoryClick(true) }) { Text("Update in background") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onDownloadClick) { Text("Download") }
            OutlinedButton(onClick = onVerifyClick) { Text("Verify") }
            OutlinedButton(onClick = onInstallClick) { Text("Install") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onRetryRoutingClick) { Text("Retry download") }
            TextButton(onClick = onSwitchMirrorClick) { Text("Use direct mirror") }
        }
    }
}

@Composable
fun TelegramStyleUpdateDialog(
    state: UpdateUiState,
    onStartDownloadClick: (Boolean) -> Unit,
    onDeferUpdateClick: () -> Unit,
    onSkipVersionClick: () -> Unit,
    onInstallClick: () -> Unit,
    onViewReleaseNotesClick: () -> Unit,
    onRetryRoutingClick: () -> Unit,
    onSwitchMirrorClick: () -> Unit,
    onAllowInSettingsClick: () -> Unit = {}
) {
    val downloaded = state.downloadState is DownloadProgressState.Completed
    AlertDialog(
        onDismissRequest = onDeferUpdateClick,
        containerColor = buddySurfaceWhite,
        title = { Text("Update available", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                UpdateSummary(state)
                TextButton(onClick = onViewReleaseNotesClick) { Text("Release notes") }
                if (state.downloadState is DownloadProgressState.Failed) {
                    Row {
                        TextButton(onClick = onRetryRoutingClick) { Text("Retry") }
                        TextButton(onClick = onSwitchMirrorClick) { Text("Direct mirror") }
                    }
                }
                TextButton(onClick = onSkipVersionClick) { Text("Skip this version") }
            }
        },
        confirmButton = {
            // The installer waits for "install unknown apps"; on return the app resumes the install.
            if (state.installState is InstallSessionState.PermissionRequired) Button(onClick = onAllowInSettingsClick) { Text("Allow in Settings") }
            else if (downloaded) Button(onClick = onInstallClick) { Text("Install") }
            else Button(onClick = { onStartDownloadClick(state.backgroundDownloadEnabled) }) { Text("Update") }
        },
        dismissButton = { TextButton(onClick = onDeferUpdateClick) { Text("Later") } }
    )
}

@Composable
fun UpdateCenterModalBottomSheet(
    state: UpdateUiState,
    onDismissRequest: () -> Unit,
    onManualCheckNow: () -> Unit,
    onOpenReleaseHistory: () -> Unit,
    onSetReleaseChannel: (ReleaseChannel) -> Unit,
    onSetDistributionMode: (DistributionMode) -> Unit,
    onSetDemoScenario: (UpdateSimulationScenario) -> Unit,
    onSetAutoDownload: (Boolean) -> Unit,
    onSetWifiOnly: (Boolean) -> Unit,
    onSetBetaUpdates: (Boolean) -> Unit
) {
    ModalBottomSheet(onDismissRequest = onDismissRequest, containerColor = buddySurfaceWhite) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Update center", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            UpdateSummary(state)
            AmberButton(if (state.isChecking) "Checking…" else "Check now", onManualCheckNow)
            TextButton(onClick = onOpenReleaseHistory) { Text("Release history") }
            UpdateChoices(state, onSetReleaseChannel, onSetDistributionMode, onSetDemoScenario)
            SwitchRow("Download updates automatically", state.backgroundDownloadEnabled, onSetAutoDownload)
            SwitchRow("Download on Wi-Fi only", state.wifiOnlyDownload, onSetWifiOnly)
            SwitchRow("Beta updates", state.selectedChannel == ReleaseChannel.BETA, onSetBetaUpdates)
        }
    }
}

@Composable
private fun UpdateChoices(
    state: UpdateUiState,
    onSetReleaseChannel: (ReleaseChannel) -> Unit,
    onSetDistributionMode: (DistributionMode) -> Unit,
    onSetDemoScenario: (UpdateSimulationScenario) -> Unit
) {
    Text("Channel", fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        ReleaseChannel.entries.forEach {
            FilterChip(selected = state.selectedChannel == it, onClick = { onSetReleaseChannel(it) }, label = { Text(it.displayName) })
        }
    }
    Text("Distribution", fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        DistributionMode.entries.forEach {
            FilterChip(selected = state.distributionMode == it, onClick = { onSetDistributionMode(it) }, label = { Text(it.displayName) })
        }
    }
    Text("Scenario", fontWeight = FontWeight.SemiBold)
    UpdateSimulationScenario.entries.forEach {
        FilterChip(selected = state.activeScenario == it, onClick = { onSetDemoScenario(it) }, label = { Text(it.title) })
    }
}

@Composable
fun UpdateSettingsSection(
    state: UpdateUiState,
    onUpdateIntentSubmit: () -> Unit,
    onOpenMirrorManagerClick: () -> Unit,
    onOpenRolloutControlClick: () -> Unit,
    onOpenAdditionalDetailsClick: () -> Unit
) {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = buddySurfaceWhite)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("App updates", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(
                "${state.selectedChannel.displayName} channel · ${state.distributionMode.displayName}",
                style = MaterialTheme.typography.bodySmall,
                color = if (state.checkDecision == null) buddySlate else buddyEmerald
            )
            UpdateSummary(state)
            AmberButton(if (state.isChecking) "Checking…" else "Check for updates", onUpdateIntentSubmit)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onOpenMirrorManagerClick) { Text("Mirrors") }
                TextButton(onClick = onOpenRolloutControlClick) { Text("Rollout") }
                TextButton(onClick = onOpenAdditionalDetailsClick) { Text("Details") }
            }
        }
    }
}

@Composable
fun InAppUpdateCenterCard(
    state: UpdateUiState,
    onCheckNow: () -> Unit,
    onOpenUpdateDialog: () -> Unit,
    onSelectChannel: (ReleaseChannel) -> Unit,
    onSelectDistributionMode: (DistributionMode) -> Unit,
    onSelectScenario: (UpdateSimulationScenario) -> Unit,
    onAutoCheckOnLaunchChanged: (Boolean) -> Unit,
    onBackgroundDownloadChanged: (Boolean) -> Unit,
    onAutoUpdateChanged: (Boolean) -> Unit
) {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = buddySurfaceWhite)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("In-app update center", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            UpdateSummary(state)
            AmberButton(if (state.isChecking) "Checking…" else "Check now", onCheckNow)
            if (state.latestManifest != null) OutlinedButton(onClick = onOpenUpdateDialog, modifier = Modifier.fillMaxWidth()) { Text("Open update") }
            UpdateChoices(state, onSelectChannel, onSelectDistributionMode, onSelectScenario)
            SwitchRow("Check on launch", state.autoCheckOnLaunch, onAutoCheckOnLaunchChanged)
            SwitchRow("Background download", state.backgroundDownloadEnabled, onBackgroundDownloadChanged)
            SwitchRow("Auto-update", state.autoUpdateEnabled, onAutoUpdateChanged)
        }
    }
}
