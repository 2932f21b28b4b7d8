/*
 * Handles the customer app's location permission result, the device-location settings check and
 * its system dialog, resume-time refreshes, sharing of a safety message, and the top-level
 * scaffold. A granted permission with device location off calls the supplied enable-location
 * callback. The settings check either refreshes the GPS fix directly or launches the system
 * dialog, whose result returns through a launcher callback. Two pieces of Compose state are shared
 * by these handlers: locationRefreshTick is incremented on each success path, and
 * showLocationSettingsFallback is raised on any failure and cleared on resume once location works.
 * The scaffold hides the bottom bar on wide screens and passes its padding and layout flag to the
 * caller's content.
 */
package com.example

import com.example.location.CustomerGpsFix
import com.example.viewmodel.BookingDraftState
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.data.model.Booking
import com.example.location.CustomerLocationManager
import com.example.ui.theme.buddyWarmIvory
import com.example.update.UpdateViewModel
import com.example.viewmodel.BottomNavTab
import com.example.viewmodel.CustomerViewModel
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import java.util.Locale

// Result of the system "turn on location" dialog; a confirmed dialog triggers a fresh GPS fix.
internal fun onLocationSettingsResult(
    customerViewModel: CustomerViewModel,
    locationManager: CustomerLocationManager,
    locationRefreshTick: MutableIntState,
    result: ActivityResult
) {
    // Only RESULT_OK counts, so a cancelled or dismissed dialog leaves the tick and the GPS fix
    // unchanged.
    if (result.resultCode == Activity.RESULT_OK) {
        // Incrementing rather than assigning a value makes the state change every time, even when
        // the same outcome repeats, so readers of the tick can see each new event.
        locationRefreshTick.intValue += 1
        customerViewModel.refreshLiveGpsLocation(locationManager)
    }
}

// Asks Play services whether device location is on; if it can be resolved, shows the system dialog,
// otherwise falls back to the in-app settings prompt.
internal fun requestLocationAccuracy(
    context: Context,
    customerViewModel: CustomerViewModel,
    locationManager: CustomerLocationManager,
    locationRefreshTick: MutableIntState,
    locationSettingsLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    showLocationSettingsFallback: MutableState<Boolean>
) {
    // Without an Activity there is nothing to host the resolution dialog, so a non-Activity
    // context goes straight to the in-app fallback.
    val activity = context as? Activity
    if (activity != null) {
        try {
            // High-accuracy priority with a 5000 ms interval is passed only to the settings
            // request and describes what the device must support; no location updates are started
            // here.
            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000L).build()
            val settingsRequest = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)
                .build()
            val settingsClient = LocationServices.getSettingsClient(activity)
            // The listeners run asynchronously, so this function returns before either branch
            // runs. The success branch does the same tick-and-refresh work as a confirmed dialog.
            settingsClient.checkLocationSettings(settingsRequest)
                .addOnSuccessListener {
                    locationRefreshTick.intValue += 1
                    customerViewModel.refreshLiveGpsLocation(locationManager)
                }
                .addOnFailureListener { exception ->
                    if (exception is ResolvableApiException) {
                        try {
                            // The dialog's outcome arrives later as an ActivityResult through this
                            // launcher's callback, not as a return value here.
                            locationSettingsLauncher.launch(
                                IntentSenderRequest.Builder(exception.resolution).build()
                            )
                        } catch (e: Exception) {
                            // If the resolution cannot be launched, the user still gets the in-app
                            // settings prompt instead of nothing.
                            showLocationSettingsFallback.value = true
                        }
                    } else {
                        showLocationSettingsFallback.value = true
                    }
                }
        } catch (e: Exception) {
            // This catches synchronous failures while building the requests or getting the
            // settings client. Failures of the task itself go to the failure listener.
            showLocationSettingsFallback.value = true
        }
    } else {
        showLocationSettingsFallback.value = true
    }
}

/**
 * Handles a multi-permission result map, where either fine or coarse location is enough. A missing
 * key compares as null, not true, so it counts as declined.
 */
internal fun onLocationPermissionResult(
    locationManager: CustomerLocationManager,
    requestEnableLocation: () -> Unit,
    customerViewModel: CustomerViewModel,
    locationRefreshTick: MutableIntState,
    grants: Map<String, Boolean>
) {
    if (grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
        grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    ) {
        locationRefreshTick.intValue += 1
        // Permission alone is not enough, because the device's location switch may still be off.
        // The tick is incremented in both cases.
        if (!locationManager.isDeviceLocationEnabled()) {
            requestEnableLocation()
        } else {
            customerViewModel.showSnackbar("Live location enabled.")
        }
    } else {
        customerViewModel.showSnackbar("Location permission declined. Search for your public meeting area manually.")
    }
}

// On every resume: check for updates and refresh location once it has become available.
internal fun DisposableEffectScope.observeAppLifecycle(
    lifecycleOwner: LifecycleOwner,
    updateViewModel: UpdateViewModel,
    context: Context,
    locationManager: CustomerLocationManager,
    showLocationSettingsFallback: MutableState<Boolean>,
    locationRefreshTick: MutableIntState
): DisposableEffectResult {
    // Only ON_RESUME is acted on. Returning from system settings resumes the app, so the fallback
    // is hidden and the tick incremented only when permission and device location are now both
    // available. The update check runs on every resume regardless.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            updateViewModel.onAppResumed(context)
            if (locationManager.hasLocationPermission() && locationManager.isDeviceLocationEnabled()) {
                showLocationSettingsFallback.value = false
                locationRefreshTick.intValue += 1
            }
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // The observer is handed, with its owner, to the disposable result that the effect uses when
    // it leaves composition.
    return ObserverDisposable(lifecycleOwner, observer)
}

internal fun shareLiveSafetyLocation(
    activeBooking: Booking?,
    context: Context,
    customerViewModel: CustomerViewModel,
    customerLiveGpsFixState: State<CustomerGpsFix>,
    bookingDraftState: State<BookingDraftState>
) {
    val latitude = customerLiveGpsFixState.value.latitude
    val longitude = customerLiveGpsFixState.value.longitude
    // A 0,0 fix means no GPS position yet, so no map link is shared.
    val mapsLink = if (latitude == 0.0 && longitude == 0.0) {
        ""
    } else {
        // Locale.US keeps a dot as the decimal separator, so in every locale a latitude of
        // 12.3456789 becomes 12.34568 in the link.
        String.format(Locale.US, "https://maps.google.com/?q=%.5f,%.5f", latitude, longitude)
    }
    // A null or blank code adds nothing to the message. For example, "4821" becomes " Start Code:
    // 4821."
    val startCodeText = activeBooking?.displayOtp
        ?.takeIf { it.isNotBlank() }
        ?.let { " Start Code: $it." }
        ?: ""
    // With no active booking, the address from the current fix and the buddy picked in the draft
    // are used instead.
    val pickupAddress = activeBooking?.displayPickupAddress ?: customerLiveGpsFixState.value.addressLine
    val buddyName = activeBooking?.displayBuddyName ?: bookingDraftState.value.selectedBuddy.name
    // The message reads, for example, "Meeting Sam at Park Gate. Start Code: 4821. Live Location:
    // …", and the location part is omitted when there is no fix.
    val shareText = buildString {
        append("HeyBuddy Live Safety Share: Meeting $buddyName at $pickupAddress.$startCodeText")
        if (mapsLink.isNotBlank()) {
            append(" Live Location: $mapsLink")
        }
    }
    try {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "HeyBuddy Live Location & Safety Details")
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        // startActivity throws if no activity can handle the intent. That case and any other
        // failure are caught below and only show a snackbar.
        context.startActivity(Intent.createChooser(intent, "Share Live Safety Location"))
    } catch (e: Exception) {
        customerViewModel.showSnackbar("Safety details ready to share.")
    }
}

internal fun handleBackNavigation(customerViewModel: CustomerViewModel) {
    customerViewModel.navigateBack()
}

internal fun finishReplayWalkthrough(customerViewModel: CustomerViewModel) {
    customerViewModel.setShowReplayWalkthrough(false)
}

@Composable
internal fun BoxWithConstraintsScope.CustomerAppScaffold(
    showBottomNav: Boolean,
    customerViewModel: CustomerViewModel,
    selectedBottomTabState: State<BottomNavTab>,
    snackbarHostState: SnackbarHostState,
    content: @Composable (padding: PaddingValues, isExpandedLayout: Boolean) -> Unit
) {
    // Wide screens (600dp and up) use the expanded layout without the bottom bar.
    val isExpandedLayout = maxWidth >= 600.dp
    // safeDrawing insets go into the padding given to content, so content must apply that padding
    // to avoid system bars.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            if (showBottomNav && !isExpandedLayout) {
                // The bar appears only when the caller allows it and the width is under 600dp. Tab
                // taps go straight to the view model, and the selected tab is read from state.
                CustomerBottomNavBar(
                    selectedBottomTabState.value,
                    { tab -> customerViewModel.selectBottomTab(tab) }
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = buddyWarmIvory,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { padding ->
        content(padding, isExpandedLayout)
    }
}
