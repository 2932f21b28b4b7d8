/*
 * Connects screen callbacks to CustomerViewModel and UpdateViewModel, so composables receive plain
 * functions instead of the models themselves. Most functions forward one call unchanged, and a few
 * fix an argument, such as a 500 wallet top-up or a manual update check. The location and
 * unknown-source handlers open system settings and catch launch failures. UpdateCenterScreen
 * passes each InAppUpdateCenterCard action to an UpdateViewModel method.
 */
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

/**
 * Each of these one-line wrappers forwards a single model call with no checks, so model behaviour
 * alone decides the result.
 */
internal fun openBooking(model: CustomerViewModel, booking: Booking) = model.openBookingFromList(booking)
internal fun cancelBooking(model: CustomerViewModel, booking: Booking) = model.cancelBooking(booking)
internal fun navigateToSelectService(model: CustomerViewModel) = model.navigateTo(CustomerScreen.SELECT_SERVICE)
internal fun openInstantBooking(model: CustomerViewModel) = model.openInstantBooking()
internal fun navigateBackFromBookings(model: CustomerViewModel) = model.navigateBack()
internal fun selectActiveBookingId(model: CustomerViewModel, id: String) = model.selectActiveBookingId(id)
internal fun sendChatMessage(model: CustomerViewModel, text: String) = model.sendChatMessage(text)
/**
 * Does the same as openInstantBooking, but as a separate entry point for the tracking screen.
 */
internal fun openInstantBookingFromTracking(model: CustomerViewModel) = model.openInstantBooking()
internal fun navigateBackFromTracking(model: CustomerViewModel) = model.navigateBack()
/**
 * The top-up amount is fixed at 500 here and again in topUpWalletFromProfile, so changing one path
 * leaves the other unchanged.
 */
internal fun topUpWallet(model: CustomerViewModel) = model.topUpWallet(500L)
internal fun navigateBackFromWallet(model: CustomerViewModel) = model.navigateBack()
internal fun navigateToWallet(model: CustomerViewModel) = model.navigateTo(CustomerScreen.WALLET)
internal fun topUpWalletFromProfile(model: CustomerViewModel) = model.topUpWallet(500L)
internal fun updateEmergencyContact(model: CustomerViewModel, name: String, phone: String) = model.updateEmergencyContact(name, phone)
internal fun onSosTap(model: CustomerViewModel) = model.setShowSosSheet(true)
internal fun onReplayWalkthrough(model: CustomerViewModel) = model.setShowReplayWalkthrough(true)
/**
 * Always passes resetOnboarding = true. A reset that keeps onboarding needs a direct model call.
 */
internal fun onResetAccountToZeroData(model: CustomerViewModel, context: Context) = model.resetAccountToZeroData(context, resetOnboarding = true)
internal fun onSignOut(credentialManager: CredentialManager, scope: CoroutineScope) = signOut(credentialManager, scope)
@Composable
internal fun UpdateCenterScreen(model: UpdateViewModel, state: State<UpdateUiState>) {
    // The arguments are positional, so their order must match the card's parameter order. Lambdas
    // that take a value of the same type could be swapped without a compile error.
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
/**
 * Uses the same setter as onLocationAttemptClick, so both paths close the same dialog.
 */
internal fun hideLocationDialog(dialogState: MutableState<Boolean>) = setLocationDialogShown(dialogState, false)
internal fun onLocationAttemptClick(
    activity: Context,
    locationManager: CustomerLocationManager,
    dialogState: MutableState<Boolean>,
    attemptsState: MutableIntState
) {
    // Hides the dialog before the launch, so it closes whether or not the settings screen opens.
    setLocationDialogShown(dialogState, false)
    try {
        activity.startActivity(locationManager.createLocationSettingsIntent())
    } catch (exception: Exception) {
        // The attempt counter grows only when startActivity throws. For example, 0 becomes 1 after
        // one failed launch, and a successful launch leaves it unchanged.
        setLocationAttempts(attemptsState, locationAttempts(attemptsState) + 1)
    }
}
internal fun startDownloadAndInstall(model: UpdateViewModel, context: Context, enabled: Boolean) = model.startDownloadAndInstall(context, enabled)
internal fun pauseDownload(model: UpdateViewModel) = model.pauseActiveDownload()
internal fun dismissRemindMeLater(model: UpdateViewModel) = model.dismissRemindMeLater()
/**
 * Acts only when installState is PermissionRequired. For any other state, the safe cast gives null
 * and nothing runs.
 */
internal fun onUnknownSourceSettingsClick(activity: Context, state: State<UpdateUiState>) {
    (updateUiState(state).installState as? InstallSessionState.PermissionRequired)?.let { installState ->
        try {
            activity.startActivity(installState.settingsIntent)
        } catch (e: Exception) {
            try {
                // The fallback opens this app's details page in system settings, found by the
                // package: URI.
                val fallbackIntent = Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${activity.packageName}")
                ).apply {
                    // The Context may not be an Activity, so starting from it needs
                    // FLAG_ACTIVITY_NEW_TASK.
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
internal fun startTriggerInstall(model: UpdateViewModel) = model.triggerPackageInstaller()
internal fun startConfirmInstallSuccess(model: UpdateViewModel) = model.simulateUserConfirmedInstallSuccess()
internal fun onShowUpdateCenterSheetClick(model: UpdateViewModel) = model.setShowUpdateCenterSheet(true)
internal fun hideUpdateCenterSheet(model: UpdateViewModel) = model.setShowUpdateCenterSheet(false)
/**
 * Makes the same call as the card's first action, for callers outside the update center card.
 */
internal fun checkForUpdatesManual(model: UpdateViewModel) = model.checkForUpdates(isManualUserCheck = true)
internal fun openUpdateDialog(model: UpdateViewModel) = model.openUpdateDialog()
