package com.example

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.credentials.CredentialManager
import com.example.auth.signOut
import com.example.data.model.Booking
import com.example.location.CustomerLocationManager
import com.example.ui.screens.InAppUpdateCenterCard
import com.example.update.InstallSessionState
import com.example.update.UpdateUiState
import com.example.update.UpdateViewModel
import com.example.viewmodel.CustomerScreen
import com.example.viewmodel.CustomerViewModel
import kotlinx.coroutines.CoroutineScope

// This file holds one section of the file-level declarations in MainActivity.kt. It contains
// the small callback helpers for the customer and update screens, and the composable that
// hosts the in-app update card. It uses locationAttempts, setLocationDialogShown,
// setLocationAttempts and updateUiState, which are declared in other sections.
internal fun OpenBooking(model: CustomerViewModel, booking: Booking) = model.openBookingFromList(booking)
internal fun CancelBooking(model: CustomerViewModel, booking: Booking) = model.cancelBooking(booking)
internal fun NavigateToSelectService(model: CustomerViewModel) = model.navigateTo(CustomerScreen.SELECT_SERVICE)
internal fun OpenInstantBooking(model: CustomerViewModel) = model.openInstantBooking()
internal fun NavigateBackFromBookings(model: CustomerViewModel) = model.navigateBack()
internal fun SelectActiveBookingId(model: CustomerViewModel, id: String) = model.selectActiveBookingId(id)
internal fun SendChatMessage(model: CustomerViewModel, text: String) = model.sendChatMessage(text)
internal fun OpenInstantBookingFromTracking(model: CustomerViewModel) = model.openInstantBooking()
internal fun NavigateBackFromTracking(model: CustomerViewModel) = model.navigateBack()
/**
 * Both wallet top-up paths pass the same fixed amount of 500, so changing one without the other
 * makes them differ.
 */
internal fun TopUpWallet(model: CustomerViewModel) = model.topUpWallet(500L)
internal fun NavigateBackFromWallet(model: CustomerViewModel) = model.navigateBack()
internal fun NavigateToWallet(model: CustomerViewModel) = model.navigateTo(CustomerScreen.WALLET)
internal fun TopUpWalletFromProfile(model: CustomerViewModel) = model.topUpWallet(500L)
internal fun UpdateEmergencyContact(model: CustomerViewModel, name: String, phone: String) = model.updateEmergencyContact(name, phone)
internal fun OnSosTap(model: CustomerViewModel) = model.setShowSosSheet(true)
internal fun OnReplayWalkthrough(model: CustomerViewModel) = model.setShowReplayWalkthrough(true)
internal fun OnResetAccountToZeroData(model: CustomerViewModel, context: Context) = model.resetAccountToZeroData(context, resetOnboarding = true)
internal fun OnSignOut(credentialManager: CredentialManager, scope: CoroutineScope) = signOut(credentialManager, scope)
@Composable
internal fun UpdateCenterScreen(model: UpdateViewModel, state: State<UpdateUiState>) {
    // The arguments are positional, so their order must match the card's parameters; swapping two
    // lambdas of the same type would still compile but wire the wrong action.
    InAppUpdateCenterCard(
        updateUiState(state),
        { model.checkForUpdates(isManualUserCheck = true) },
        { model.openUpdateDialog() },
        { model.selectReleaseChannel(it) },
        { model.selectDistributionMode(it) },
        { model.selectSimulationScenario(it) },
        { model.setAutoCheckOnLaunch(it) },
        { model.setBackgroundDownloadEnabled(it) },
        { model.setAutoUpdateEnabled(it) }
    )
}
internal fun HideLocationDialog(dialogState: MutableState<Boolean>) = setLocationDialogShown(dialogState, false)
internal fun ClickLocationAttempt(
    activity: Context,
    locationManager: CustomerLocationManager,
    dialogState: MutableState<Boolean>,
    attemptsState: MutableIntState
) {
    // The dialog is hidden before the settings screen is launched, so it closes whether or not the
    // launch succeeds.
    setLocationDialogShown(dialogState, false)
    try {
        activity.startActivity(locationManager.createLocationSettingsIntent())
    } catch (exception: Exception) {
        // The attempt count rises by one only when the location settings screen cannot be started;
        // a successful launch leaves it unchanged.
        setLocationAttempts(attemptsState, locationAttempts(attemptsState) + 1)
    }
}
internal fun StartDownloadAndInstall(model: UpdateViewModel, context: Context, enabled: Boolean) = model.startDownloadAndInstall(context, enabled)
internal fun PauseDownload(model: UpdateViewModel) = model.pauseActiveDownload()
internal fun DismissRemindMeLater(model: UpdateViewModel) = model.dismissRemindMeLater()
/**
 * This does nothing unless the install state is PermissionRequired, since only that state carries
 * a settings intent.
 */
internal fun UnknownSourceSettingsClick(activity: Context, state: State<UpdateUiState>) {
    (updateUiState(state).installState as? InstallSessionState.PermissionRequired)?.let { installState ->
        try {
            activity.startActivity(installState.settingsIntent)
        } catch (e: Exception) {
            // If the intent from the install state cannot be started, this falls back to the app's
            // own details screen in system settings.
            try {
                val fallbackIntent = Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${activity.packageName}")
                ).apply {
                    // The caller is only known to be a Context, and starting an activity from a
                    // non-Activity context requires a new task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                activity.startActivity(fallbackIntent)
            } catch (e2: Exception) {
            }
        }
    }
}
/**
 * This installs the downloaded APK of the current manifest.
 */
internal fun StartTriggerInstall(model: UpdateViewModel) = model.triggerPackageInstaller()
internal fun StartConfirmInstallSuccess(model: UpdateViewModel) = model.simulateUserConfirmedInstallSuccess()
internal fun ClickShowUpdateCenterSheet(model: UpdateViewModel) = model.setShowUpdateCenterSheet(true)
internal fun HideUpdateCenterSheet(model: UpdateViewModel) = model.setShowUpdateCenterSheet(false)
internal fun CheckForUpdatesManual(model: UpdateViewModel) = model.checkForUpdates(isManualUserCheck = true)
internal fun OpenUpdateDialog(model: UpdateViewModel) = model.openUpdateDialog()
