package com.example

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.remote.HeyBuddyBackendConfig
import com.example.location.CustomerLocationManager
import com.example.update.InstallSessionState
import com.example.update.UpdateSimulationScenario
import com.example.update.UpdateViewModel
import com.example.viewmodel.BottomNavTab
import com.example.viewmodel.CustomerScreen
import com.example.viewmodel.CustomerViewModel
import kotlinx.coroutines.launch

@Composable
private fun AuthenticatedCustomerApp() {
    // Remembered so recompositions reuse one repository. The factory below only uses it when the
    // AuthViewModel is first created; a retained ViewModel keeps the instance it was built with.
    val repository = remember {
        CloudBedrockRepository(
            auth = AuthService(),
            api = CloudBedrockApiService()
        )
    }
    val authViewModel: AuthViewModel = viewModel(factory = AuthViewModel.Factory(repository))
    val authState by authViewModel.uiState.collectAsStateWithLifecycle()

    // This branch is driven only by authState. Once isAuthenticated flips, the next recomposition
    // swaps in the workspace, which is why onAuthenticated can stay empty.
    if (!authState.isAuthenticated) {
        // ── CUSTOMER ONBOARDING: SIGN IN / SIGN UP WITH MANDATORY EMAIL VERIFICATION ──
        VisionLoginActivity.VisionLoginScreen(
            authViewModel = authViewModel,
            onAuthenticated = {
                // The authenticated workspace is shown on the next recomposition
            }
        )
    } else {
        // ── AUTHENTICATED CUSTOMER WORKSPACE ──
        val viewModel: CustomerViewModel = viewModel()
        val state by viewModel.uiState.collectAsStateWithLifecycle()
        CustomerPlatformUiAugmentations.ApplySnackbarEventHandlers(state, viewModel)
        val coroutineScope = rememberCoroutineScope()
        val context = LocalContext.current
        val snackbarHostState = remember { SnackbarHostState() }

        // ── IN-APP UPDATE CENTER DRIVER INTEGRATION ──
        val updateViewModel: UpdateViewModel = viewModel()
        val updateState by updateViewModel.uiState.collectAsStateWithLifecycle()
        val installResultLauncher = rememberInstallResultLauncher(updateViewModel)

        // Collect Snackbar events from ViewModel
        val snackbarMessage = state.snackbarMessage
        // Keyed on both the message and the error flag, so repeating the same text with a
        // different severity still shows again. The work runs in the remembered scope rather than
        // the effect's own scope. A key change therefore does not cancel a snackbar that is
        // already showing.
        androidx.compose.runtime.LaunchedEffect(snackbarMessage, state.snackbarIsError) {
            snackbarMessage?.let { message ->
                coroutineScope.launch {
                        // showSnackbar suspends until the snackbar is dismissed or times out. Only
                        // then is the ViewModel's message cleared, so a message is never cleared
                        // before it has been seen.
                        snackbarHostState.showSnackbar(
                            message = message,
                            withDismissAction = true
                        )
                    viewModel.dismissSnackbar()
                }
            }
        }

        // ── PERMISSION STATE SYSTEM - GPS & NOTIFICATIONS ──
        val permissionGpsState = remember { checkLocationPermissionState(context) }
        // permissionGpsState is computed once, because remember has no keys. These three flags
        // take their first values from that snapshot and are not recomputed when the user returns
        // from system settings.
        var locationPermissionDialogGpsDisabledVisible by remember { mutableStateOf(permissionGpsState == LocationPermissionState.GPS_DISABLED) }
        var locationPermissionDialogDenied by remember { mutableStateOf(permissionGpsState == LocationPermissionState.DENIED) }
        var locationPermissionDialogPermanentlyDenied by remember { mutableStateOf(permissionGpsState == LocationPermissionState.PERMANENTLY_DENIED) }

        var notificationsPermissionDenied by remember {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Older
            // versions count as granted, so the denied dialog never starts visible there.
            val hasNotifs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                androidx.core.content.ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            } else {
                true
            }
            mutableStateOf(!hasNotifs)
        }

        var hasPromptedGpsThisSession by remember { mutableStateOf(true) }

        // Counter bumped each time a fresh live GPS fix is requested
        var liveGpsRefreshCounter by remember { mutableIntStateOf(0) }

        // Location manager bound to the current context
        val locationManager = remember { CustomerLocationManager(context) }

        // Handle sequential prompt priority queue
        androidx.compose.runtime.LaunchedEffect(permissionGpsState, notificationsPermissionDenied) {
            // The fine-location check is read live here, while the GPS-disabled branch relies on
            // the snapshot taken at first composition.
            if (!hasPromptedGpsThisSession) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(
                        context, Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Prompt denied or wasn't triggered yet
                    locationPermissionDialogGpsDisabledVisible = true
                } else {
                    // Location permission is granted, check GPS state
                    if (permissionGpsState == LocationPermissionState.GPS_DISABLED) {
                        locationPermissionDialogGpsDisabledVisible = true
                    }
                }
            }
        }

        // Check if a notification redirect intent has been fired, and switch the workspace tab automatically
        androidx.compose.runtime.LaunchedEffect(Unit) {
            // The tab id is consumed once and then reset at the end of this block. A later launch
            // of this effect, such as after the workspace leaves and re-enters composition, will
            // not switch tabs again.
            val initialTab = InAppNotificationManager.getInitialTabId()
            initialTab?.let { tabId ->
                val bottomTab = when (tabId) {
                    // Any id outside the three known constants falls back to BUDDIES rather than
                    // leaving the current tab.
                    InAppNotificationBroadcaster.TAB_BUDDIES -> BottomNavTab.BUDDIES
                    InAppNotificationBroadcaster.TAB_SERVICES -> BottomNavTab.SERVICES
                    InAppNotificationBroadcaster.TAB_BOOKINGS -> BottomNavTab.BOOKINGS
                    else -> BottomNavTab.BUDDIES
                }
                viewModel.selectBottomTab(bottomTab)

                InAppNotificationManager.resetInitialTabId()
            }
        }

        // Activity Result Contract Launcher for GPS Runtime Permission
        val locationPermissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
            contract = androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
        ) { permissionsMap ->
            val fineLocationGranted = permissionsMap[Manifest.permission.ACCESS_FINE_LOCATION] == true
            val coarseLocationGranted = permissionsMap[Manifest.permission.ACCESS_COARSE_LOCATION] == true

                        // Either grant is enough to request a location. Coarse-only still reaches
                        // refreshLiveGpsLocation as long as device location services are on.
                        if (fineLocationGranted || coarseLocationGranted) {
                            // A granted permission is not enough when location services are
                            // switched off. The GPS-disabled dialog is shown instead of the
                            // success snackbar.
                            if (!locationManager.isDeviceLocationEnabled()) {
                                locationPermissionDialogGpsDisabledVisible = true
                            } else {
                        // Both denial dialogs are cleared so a successful grant does not leave a
                        // stale rationale on screen.
                        locationPermissionDialogDenied = false
                        locationPermissionDialogPermanentlyDenied = false
                        viewModel.showSnackbar("Live GPS location enabled successfully!")
                        viewModel.refreshLiveGpsLocation(locationManager)
                    }
                } else {
                    // Denied. Check if permanently denied forever
                    val activity = context as? android.app.Activity
                    if (activity != null) {
                        // After a denial, shouldShowRequestPermissionRationale returning false
                        // means the system will not show the prompt again, so only the settings
                        // route is left. Only ACCESS_FINE_LOCATION is checked here, even when
                        // coarse was also requested.
                        val permanentlyDenied = !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(
                            activity, Manifest.permission.ACCESS_FINE_LOCATION
                        )
                        if (permanentlyDenied) {
                            locationPermissionDialogPermanentlyDenied = true
                        } else {
                            locationPermissionDialogDenied = true
                        }
                    } else {
                        // Without an Activity the rationale state cannot be queried, so the result
                        // is treated as an ordinary, retryable denial.
                        locationPermissionDialogDenied = true
                    }
                }
            }

        // Location refresher helper block
        val coordinatesRefresher = refreshLocationBlock@{ lat: Double, lng: Double, setPermissionDialogDeniedVisible: (Boolean) -> Unit ->
            val grantedFine = androidx.core.content.ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            // Permission is checked before device location is checked. With neither grant, the
            // caller's callback is told to show the denied dialog, and the GPS dialog is not
            // raised.
            val grantedCoarse = androidx.core.content.ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            if (!grantedFine && !grantedCoarse) {
                setPermissionDialogDeniedVisible(true)
                return@refreshLocationBlock
            }

            // Reached only with at least one location permission granted. The GPS-disabled dialog
            // is set directly here, not through the callback.
            if (!locationManager.isDeviceLocationEnabled()) {
                locationPermissionDialogGpsDisabledVisible = true
                return@refreshLocationBlock
            }

            // Called only when a permission is granted and location services are on.
            viewModel.refreshLiveGpsLocation(locationManager)
        }


        // Automatically fetch initial GPS position at startup if granted
        androidx.compose.runtime.LaunchedEffect(Unit) {
            // Runs once per entry into composition. On a fresh install with no grant this opens
            // the denied dialog straight away, not the system permission prompt.
            coordinatesRefresher(26.1445, 91.7362) { denied ->
                if (denied) {
                    locationPermissionDialogDenied = true
                }
            }
        }

        // Dialogs prompt display layer: location services toggle prompt (GPS disabled)
        if (locationPermissionDialogGpsDisabledVisible) {
            LocationServiceDisabledDialog(
                onDismiss = {
                    locationPermissionDialogGpsDisabledVisible = false
                    hasPromptedGpsThisSession = true
                },
                onEnableGps = {
                    locationPermissionDialogGpsDisabledVisible = false
                    hasPromptedGpsThisSession = true
                    // Open the system location settings
                    try {
                        // Raising these dialog flags only controls visibility here. The Settings
                        // screens are started from a Context that may not be an Activity, which is
                        // why FLAG_ACTIVITY_NEW_TASK is added.
                        val intent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        // Redirect directly to global App info page if blocked
                        try {
                            // If the location settings screen cannot be started, the app's own
                            // details page is used instead. The "package:" URI scheme with the
                            // package name selects this app.
                            val fallbackIntent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            fallbackIntent.data = android.net.Uri.parse("package:" + context.packageName)
                            fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(fallbackIntent)
                        } catch (e2: Exception) {
                            // completely silent
                        }
                    }
                }
            )
        }

        // Dialogs prompt display layer: Permission denied once (rationale dialog) — centralized handler
        PermissionGrantRationaleDialogAndDeniedHandler(
            showGpsDenied = locationPermissionDialogDenied,
            showGpsPermanentlyDenied = locationPermissionDialogPermanentlyDenied,
            showNotifsDenied = notificationsPermissionDenied,
            onDismissGpsDenied = { locationPermissionDialogDenied = false },
            onDismissGpsPermanent = { locationPermissionDialogPermanentlyDenied = false },
            onDismissNotifsDenied = { notificationsPermissionDenied = false },
            onRetryGpsRequest = {
                locationPermissionDialogDenied = false
                locationPermissionLauncher.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ))
            },
            onRetryNotifsRequest = {
                notificationsPermissionDenied = false
                // Route to system notification settings
                try {
                    // EXTRA_APP_PACKAGE picks which app's notification settings open. Failures are
                    // swallowed, so a device without this screen leaves the user where they were.
                    // The dialog is already dismissed at that point.
                    val intent = android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // silent
                }
            }
        )

        // Every composable inside the Scaffold reads the haptic preference from
        // LocalHapticSettings. Dialogs and sheets placed after this block are outside the
        // provider.
        CompositionLocalProvider(LocalHapticSettings provides state.hapticEnabled) {
        // The top and bottom bars exist only on CustomerScreen.MAIN. Every other screen fills the
        // padded area without them.
        Scaffold(
            topBar = {
                if (state.currentScreen == CustomerScreen.MAIN) {
                    CustomerHeader(
                        currentCity = state.currentCity,
                        onCityChange = { viewModel.selectCity(it) },
                        onNotificationsClick = { viewModel.showNotifications() },
                        onTheatreClick = { viewModel.startTheatreKenMode() },
                        onLocationClick = {
                            coordinatesRefresher(26.1445, 91.7362) { denied ->
                                if (denied) {
                                    locationPermissionDialogDenied = true
                                }
                            }
                        },
                        effectiveLatitude = state.effectiveLatitude.toDouble(),
                        effectiveLongitude = state.effectiveLongitude.toDouble(),
                        hasActiveUpdate = updateState.isUpdateAvailable,
                        onUpdateClick = { updateViewModel.openUpdateDialog() },
                        onUpdateCenterClick = { updateViewModel.setShowUpdateCenterSheet(true) }
                    )
                }
            },
            bottomBar = {
                if (state.currentScreen == CustomerScreen.MAIN) {
                    CustomerBottomNavigationBar(
                        activeTab = state.activeBottomTab,
                        onTabSelect = { tab -> viewModel.selectBottomTab(tab) }
                    )
                }
            },
            snackbarHost = {
                SnackbarHost(hostState = snackbarHostState) { data ->
                    Snackbar(
                        snackbarData = data,
                        containerColor = if (state.snackbarIsError) Color(0xFF7F1D1D) else Color(0xFF14532D),
                        contentColor = Color.White,
                        actionColor = Color(0xFF4ADE80),
                        dismissActionContentColor = Color.White
                    )
                }
            },
            containerColor = OsInfrastructureRegulatoryOverlay.Charcoal
        ) { paddingValues ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .background(OsInfrastructureRegulatoryOverlay.Charcoal)
                    .testTag("sass_agency_customer_workspace_app")
            ) {
                // Exactly one full-screen page is shown per CustomerScreen value. The chat, SOS,
                // call and ticket overlays below draw on top of whichever page is active.
                when (state.currentScreen) {
                    CustomerScreen.MAIN -> {
                        com.example.launch.LaunchCampaignComposableHooks.LaunchModeOverlayInjector(guide = state.selectedGuide)

                        CustomerHomeScreen(
                            state = state,
                            activeTab = state.activeBottomTab,
                            onCityChange = { viewModel.selectCity(it) },
                            onServiceSelect = { service -> viewModel.selectServiceCategory(service, false) },
                            onInstantBooking = { useLiveLocation ->
                                viewModel.openInstantBooking(useLiveLocation = useLiveLocation)
                            },
                            onViewAllServices = { viewModel.navigateTo(CustomerScreen.SELECT_SERVICE) },
                            onSosClick = { viewModel.setShowSosSheet(true) },
                            onBrowseBuddies = {
                                viewModel.refreshOnlineBuddies()
                                viewModel.navigateTo(CustomerScreen.CHOOSE_BUDDY)
                            },
                            onBookingClick = { booking -> viewModel.openBookingFromList(booking) },
                            onUpdateClick = { updateViewModel.openUpdateDialog() },
                            onUpdateCenterClick = { updateViewModel.setShowUpdateCenterSheet(true) },
                            onMapLocationPicked = { lat, lng ->
                                coroutineScope.launch {
                                    // Reverse geocoding suspends, so it runs in the remembered
                                    // scope. The manual location is only set once an address is
                                    // returned, which can be after the user has moved on.
                                    val address = locationManager.reverseGeocode(lat, lng)
                                    viewModel.setManualLocation(lat, lng, address)
                                }
                            },
                            onLocationClick = {
                                if (!locationManager.hasLocationPermission()) {
                                    // On this path a missing permission goes straight to the
                                    // system prompt. The header's location button instead routes a
                                    // missing permission to the denied dialog.
                                    locationPermissionLauncher.launch(arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                    ))
                                } else if (!locationManager.isDeviceLocationEnabled()) {
                                    locationPermissionDialogGpsDisabledVisible = true
                                } else {
                                    liveGpsRefreshCounter++
                                    viewModel.refreshLiveGpsLocation(locationManager)
                                }
                            },
                            onPlaceSelected = { place, isPickup ->
                                viewModel.selectPlaceFromSearch(place, isPickup)
                            }
                        )
                    }
                    CustomerScreen.SELECT_SERVICE -> {
                        com.example.viewmodel.feature.CartCheckoutFeatureModule.ActivateFullCheckoutUi()
                        SelectServiceCategoryPage(
                            currentBookingMode = state.currentBookingMode,
                            onBack = { viewModel.navigateBack() },
                            onServiceSelect = { service -> viewModel.selectServiceCategory(service, false) }
                        )
                    }
                    CustomerScreen.CHOOSE_BUDDY -> {
                        ChooseBuddyListingScreen(
                            buddies = state.filteredBuddies,
                            selectedFilter = state.selectedBuddyFilter,
                            selectedServiceType = state.selectedServiceType,
                            currentBookingMode = state.currentBookingMode,
                            onBack = { viewModel.navigateBack() },
                            onFilterChange = { viewModel.setBuddyFilter(it) },
                            onBuddySelect = { buddy -> viewModel.selectBuddyForBooking(buddy) },
                            onRefresh = { viewModel.refreshOnlineBuddies() }
                        )
                    }
                    CustomerScreen.BOOKING_FORM -> {
                        com.example.viewmodel.feature.CartCheckoutFeatureModule.ActivateFullCheckoutUi()
                        BookingFormPage(
                            state = state.bookingDraft,
                            effectiveLatitude = state.effectiveLatitude.toDouble(),
                            effectiveLongitude = state.effectiveLongitude.toDouble(),
                            currentCity = state.currentCity,
                            isCompactAgentRegisterViewEnabled = Flags.SIMPLIFY_AGENT_REGISTRATION,
                            onDraftDurationChange = { viewModel.updateDraftDuration(it) },
                            onDraftPickupAddressChange = { viewModel.updateDraftPickupAddress(it) },
                            onDraftNotesChange = { viewModel.updateDraftNotes(it) },
                            onDraftSafetyConsentChange = { viewModel.updateDraftSafetyConsent(it) },
                            onBack = { viewModel.navigateBack() },
                            onConfirmAndCreate = { viewModel.confirmAndCreateBooking() },
                            onUseCurrentCoordinatesClick = {
                                if (locationManager.hasLocationPermission()) {
                                    // Only the counter and a snackbar are touched here. Unlike the
                                    // home screen path, refreshLiveGpsLocation is not called.
                                    if (!locationManager.isDeviceLocationEnabled()) {
                                        locationPermissionDialogGpsDisabledVisible = true
                                    } else {
                                        liveGpsRefreshCounter++
                                        viewModel.showSnackbar("Refreshing live GPS location...")
                                    }
                                } else {
                                    locationPermissionLauncher.launch(arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                    ))
                                }
                            }
                        )
                    }
                    CustomerScreen.OTP_VERIFICATION -> {
                        com.example.viewmodel.feature.CartCheckoutFeatureModule.ActivateBookingFlowSubCardLatches()
                        OtpVerificationPage(
                            state = state.activeBooking,
                            enteredOtp = state.otpInputBuffer,
                            onOtpInputChange = { viewModel.updateEnteredOtp(it) },
                            onBack = { viewModel.navigateBack() },
                            onVerifyOtp = { viewModel.verifyOtpAndStartSession() },
                            onOpenChatHub = { viewModel.navigateTo(CustomerScreen.CHAT_HUB) },
                            onLaunchTelephony = { viewModel.setShowCallSheet(true) },
                            onOpenSosSheet = { viewModel.setShowSosSheet(true) },
                            onCancelBooking = {
                                state.activeBooking?.let { booking -> viewModel.cancelBooking(booking) }
                            }
                        )
                    }
                    CustomerScreen.ONGOING_SERVICE -> {
                        com.example.viewmodel.feature.CartCheckoutFeatureModule.ActivateBookingFlowSubCardLatches()
                        OngoingServicePage(
                            state = state.activeBooking,
                            elapsedSeconds = state.activeSessionElapsedSeconds,
                            effectiveLatitude = state.effectiveLatitude.toDouble(),
                            effectiveLongitude = state.effectiveLongitude.toDouble(),
                            customerLat = state.locationCoordinates?.get("lat")?.toDouble(),
                            customerLng = state.locationCoordinates?.get("lng")?.toDouble(),
                            onBack = { viewModel.navigateBack() },
                            onEndService = { viewModel.endOngoingService() },
                            onLaunchTelephony = { viewModel.setShowCallSheet(true) },
                            onOpenChatHub = { viewModel.navigateTo(CustomerScreen.CHAT_HUB) },
                            onOpenSheet = { viewModel.setShowSosSheet(true) }
                        )
                    }
                    CustomerScreen.PAYMENT_SCREEN -> {
                        com.example.viewmodel.feature.CartCheckoutFeatureModule.ActivateFullCheckoutUi()
                        // Captured at composition, so the click handler uses the booking shown
                        // when the page was last composed.
                        val paymentBooking = state.activeBooking
                        PaymentGatewayPage(
                            state = state.activeBooking,
                            pendingBookingSnapshot = state.pendingBookingSnapshot,
                            selectedPaymentMethod = state.selectedPaymentMethod,
                            couponCode = state.selectedCouponCode,
                            activePromoTitle = state.activePromoTitle,
                            discountAmount = state.activeDiscountAmount,
                            onPaymentMethodChange = { viewModel.selectPaymentMethod(it) },
                            onBack = { viewModel.navigateBack() },
                            onProcessPayment = {
                                // UPI payments first hand off to an installed UPI app
                                if (state.selectedPaymentMethod == "UPI") {
                                    // The active booking's total takes precedence; the draft fare
                                    // is used only when there is no active booking yet.
                                    val totalAmount = if (paymentBooking != null) {
                                        paymentBooking.totalAmount
                                    } else {
                                        state.bookingDraft.totalFare
                                    }
                                    // A zero or negative amount skips the UPI hand-off entirely.
                                    if (totalAmount > 0L) {
                                        try {
                                            // The UPI link is built as query parameters: the pa
                                            // payee address, the pn name, the am amount, the cu
                                            // currency (INR) and the tn note. For example, a total
                                            // of 500 gives "...&am=500&cu=INR...".
                                            val uri = Uri.parse(
                                                "upi://pay?pa=" + HeyBuddyBackendConfig.getMerchantUpiVpa() +
                                                    "&pn=HeyBuddy&am=" + totalAmount + "&cu=INR&tn=HeyBuddySession"
                                            )
                                            val intent = Intent(Intent.ACTION_VIEW, uri)
                                            // resolveActivity returns null when no installed app
                                            // handles the upi: scheme. In that case nothing is
                                            // launched and no error is shown.
                                            if (intent.resolveActivity(context.packageManager) != null) {
                                                context.startActivity(intent)
                                            }
                                        } catch (e: Exception) {
                                        }
                                    }
                                }
                                viewModel.processPayment()
                            }
                        )
                    }
                    CustomerScreen.RATING_SCREEN -> {
                        com.example.viewmodel.feature.CartCheckoutFeatureModule.ActivateFullCheckoutUi()
                        RatingReviewPage(
                            activeBooking = state.activeBooking,
                            starsBuffer = state.postServiceStars,
                            reviewTagsBuffer = state.postServiceReviewTags,
                            reviewCommentBuffer = state.postServiceReviewComment,
                            onBack = { viewModel.navigateBack() },
                            onStarsChange = { viewModel.setRatingStars(it) },
                            onTagToggled = { viewModel.toggleReviewTag(it) },
                            onCommentChange = { viewModel.updateReviewComment(it) },
                            onSubmitReview = { viewModel.submitBuddyReview() },
                            onViewBookings = { viewModel.selectBottomTab(BottomNavTab.BOOKINGS) }
                        )
                    }
                    CustomerScreen.RECEIPT_SCREEN -> {
                        com.example.viewmodel.feature.CartCheckoutFeatureModule.ActivateFullCheckoutUi()
                        ReceiptPage(
                            activeBooking = state.activeBooking,
                            walletBalance = state.walletBalance,
                            onShareReceipt = { viewModel.shareDigitalReceipt() },
                            onReturnHome = { viewModel.navigateTo(CustomerScreen.MAIN) }
                        )
                    }
                    CustomerScreen.PROFILE_EDIT -> {
                        ProfilePage(
                            state = state,
                            editBuffer = state.profileEditDraft,
                            recentBookings = state.pastBookings,
                            onBack = { viewModel.navigateBack() },
                            onEditStart = { viewModel.startEditingProfile() },
                            onDraftChange = { viewModel.updateProfileDraft(it) },
                            onSaveProfile = { viewModel.saveProfileChanges() },
                            onLogout = { viewModel.logoutUser() },
                            onOpenManagement = { viewModel.navigateTo(CustomerScreen.PROFILE_MANAGEMENT) }
                        )
                    }
                    CustomerScreen.PROFILE_MANAGEMENT -> {
                        ProfileManagementPage(
                            state = state,
                            onBack = { viewModel.navigateBack() },
                            onSelectTab = { viewModel.selectProfileTab(it) },
                            onVerifyEmail = { viewModel.verifyTransferringEmailToken(it) },
                            onVerifyMobile = { viewModel.verifyOutgoingSecurityOtpAndBind(it) },
                            onDeleteOption = { action, reason -> viewModel.requestAccountDeletion(action, reason) },
                            onExportReport = { viewModel.executeResidentSubjectDataExport() },
                            onDismissErasure = { viewModel.dismissErasureStatusBanner() },
                            onToggleSqlInjectionMockAudit = { viewModel.toggleSqlInjectionMockAudit() }
                        )
                    }
                    CustomerScreen.LOCATION_SELECTION -> {
                        LocationSelectionPage(
                            effectiveLatitude = state.effectiveLatitude.toDouble(),
                            effectiveLongitude = state.effectiveLongitude.toDouble(),
                            effectiveAddress = state.effectiveAddressLabel,
                            isGpsRefreshing = state.isGpsRefreshing,
                            managerInitial = "S",
                            onBack = { viewModel.navigateBack() },
                            onConfirmLocation = { lat, lon -> viewModel.selectPlaceFromSearch(com.example.location.PlaceSearchResult(title = "Mapped location", displayName = "Mapped selection", latitude = lat, longitude = lon), true) }
                        )
                    }
                }

                // ── CHAT HUB OVERLAY ──
                if (state.showChatHub) {
                    // Without an active booking the chat hub is still shown, with an empty booking
                    // id.
                    val activeBookingId = state.activeBooking?.id ?: ""
                    ChatHubScreen(
                        viewModel = hiltViewModel<ChatHubViewModel>(),
                        bookingId = activeBookingId,
                        onBack = { viewModel.setShowChatHub(false) }
                    )
                }

                // ── EMERGENCY SOS OVERLAYS ──
                if (state.showSosSheet) {
                    EmergencySosSheet(
                        booking = state.activeBooking,
                        onDismiss = { viewModel.setShowSosSheet(false) },
                        onReportSubmit = { cat, desc -> viewModel.submitEmergencySosTicket(cat, desc) },
                        onCallSecondary = { setupDirectIntent(context, it) }
                    )
                }

                // ── DIRECT BUDDY CALL OVERLAYS ──
                if (state.showCallSheet) {
                    BuddyCallSheet(
                        booking = state.activeBooking,
                        onDismiss = { viewModel.setShowCallSheet(false) },
                        onLaunchTelephony = { setupDirectIntent(context, it) }
                    )
                }

                // ── REAL-TIME SUPPORT TICKET CHAT OVERLAYS ──
                if (state.showTicketChat) {
                    TicketChatSheet(
                        ticket = state.activeSupportTicket,
                        onDismiss = { viewModel.setShowTicketChat(false) },
                        onSendText = { viewModel.submitTicketChatMessage(it) }
                    )
                }
            }
        }
        } // CompositionLocalProvider for haptic settings

        // ── PERMISSION DIALOG LAYER ──
        RuntimePermissionDialogs.CustomerPermissionDialogsHost()

        // ── APP UPDATE DIALOGS ──
        // Shows the update bottom-sheet only when an update is available
        if (updateState.uiState == AppUpdateUiState.UPDATE_AVAILABLE) {
            // This dialog is tied to UPDATE_AVAILABLE. Dismissing only clears the error, so the
            // dialog stays while that state holds.
            AppUpdateDialog(
                updatePackage = updateState.availablePackage,
                updateError = updateState.updateError,
                onDownload = { updateViewModel.startDownloadAndInstall(context, false) },
                onDismiss = { updateViewModel.clearError() }
            )
        }

        // Shows the full Update Center bottom sheet
        if (updateState.showUpdateCenterSheet) {
            UpdateCenterSheet(
                state = updateState,
                onCheckForUpdates = { updateViewModel.checkForUpdates(true) },
                onResetScenario = { updateViewModel.selectSimulationScenario(UpdateSimulationScenario.LIVE_STABLE_OPTIONAL) },
                onDownload = { mobileOnly -> updateViewModel.startDownloadAndInstall(context, mobileOnly) },
                onPause = { updateViewModel.pauseActiveDownload() },
                onOpenSettings = {
                    val permissionRequired = updateState.installState as? InstallSessionState.PermissionRequired
                    if (permissionRequired != null) {
                        try {
                            // settingsIntent comes from the PermissionRequired install state. Any
                            // other install state makes this button do nothing.
                            context.startActivity(permissionRequired.settingsIntent)
                        } catch (e: Exception) {
                            try {
                                // If that intent cannot be started, the app details page is opened
                                // instead. Any second failure is ignored.
                                val fallback = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                fallback.data = android.net.Uri.parse("package:" + context.packageName)
                                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.startActivity(fallback)
                            } catch (e2: Exception) { /* silent */ }
                        }
                    }
                },
                onInstall = { updateViewModel.triggerPackageInstaller(userInitiated = true) },
                onMarkUserConfirmed = { updateViewModel.simulateUserConfirmedInstallSuccess() },
                onRetry = { updateViewModel.selectSimulationScenario(UpdateSimulationScenario.LIVE_STABLE_OPTIONAL) },
                simulationScenario = updateState.simulationScenario
            )
        }
    }
}
