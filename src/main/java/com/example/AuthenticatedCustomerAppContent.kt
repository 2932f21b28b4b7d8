/*
 * Builds the signed-in customer's UI from state that the caller owns and passes in. An optional
 * side rail sits beside a width-limited content box. In that box the update check decision comes
 * first: maintenance mode, or a mandatory update that is not yet installed, replaces every normal
 * screen. Otherwise the CustomerScreen value picks one screen, and its callbacks forward to
 * CustomerViewModel, UpdateViewModel, the location manager or top-level helper functions. After
 * the main content, dialogs and sheets are drawn on top in a fixed order. Each is gated by its own
 * boolean state and sits outside the update branch, so it can also appear over the maintenance or
 * mandatory screens.
 */
package com.example

import android.Manifest
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.auth.signOut
import com.example.data.model.Booking
import com.example.data.model.BuddyProfile
import com.example.data.model.ChatMessage
import com.example.data.model.HeyBuddyCatalog
import com.example.data.model.SafetyIncident
import com.example.data.model.UserProfile
import com.example.location.CustomerGpsFix
import com.example.location.CustomerLocationManager
import com.example.location.PlaceSearchResult
import com.example.location.RoadRouteResult
import com.example.ui.components.LocationAccuracyPromptDialog
import com.example.ui.components.SelectLocationBottomSheet
import com.example.ui.screens.BookingDetailsScreen
import com.example.ui.screens.ChatHubScreen
import com.example.ui.screens.ChooseBuddyScreen
import com.example.ui.screens.CustomerWalletScreen
import com.example.ui.screens.HomeDashboardScreen
import com.example.ui.screens.LiveTrackingScreen
import com.example.ui.screens.MaskedCallBottomSheet
import com.example.ui.screens.MandatoryUpdateFullScreen
import com.example.ui.screens.MaintenanceModeFullScreen
import com.example.ui.screens.MyBookingsScreen
import com.example.ui.screens.OngoingServiceScreen
import com.example.ui.screens.PaymentScreen
import com.example.ui.screens.ProfileAndSafetyScreen
import com.example.ui.screens.RapidoInstantBookingBottomSheet
import com.example.ui.screens.RateBuddyScreen
import com.example.ui.screens.SelectServiceScreen
import com.example.ui.screens.SosSafetyBottomSheet
import com.example.ui.screens.TelegramStyleUpdateDialog
import com.example.ui.screens.UpdateCenterModalBottomSheet
import com.example.ui.screens.UpdateSettingsSection
import com.example.update.UpdateUiState
import com.example.update.UpdateViewModel
import com.example.viewmodel.BookingDraftState
import com.example.viewmodel.BottomNavTab
import com.example.viewmodel.BuddySortFilter
import com.example.viewmodel.CustomerScreen
import com.example.viewmodel.CustomerViewModel
import com.example.viewmodel.UiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Inner scaffold content of the authenticated customer app: side rail, active screen, update screens and overlay sheets. */
@Composable
internal fun AuthenticatedCustomerAppContent(
    showNavRail: Boolean,
    isLargeScreen: Boolean,
    model: CustomerViewModel,
    navTabState: State<BottomNavTab>,
    updateViewModel: UpdateViewModel,
    context: Context,
    updateState: State<UpdateUiState>,
    activeBooking: Booking?,
    locationManager: CustomerLocationManager,
    profile: UserProfile?,
    scope: CoroutineScope,
    fineLocationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    showLocationAccuracyPrompt: () -> Unit,
    onStartBackgroundMonitor: () -> Unit,
    selectedPaymentMethodState: State<String>,
    bookingDraftState: State<BookingDraftState>,
    myBookings: List<Booking>,
    activeProfileTabIndex: Int,
    credentialManager: CredentialManager,
    screenState: State<CustomerScreen>,
    userLocationNameState: State<String>,
    userLocationCityState: State<String>,
    customerGpsFixState: State<CustomerGpsFix>,
    isHomeLoadedState: State<Boolean>,
    locationPermissionRequestCount: MutableIntState,
    nearbyBuddiesState: State<List<BuddyProfile>>,
    recentPlacesState: State<List<PlaceSearchResult>>,
    buddySortFilterState: State<BuddySortFilter>,
    isProcessingState: State<Boolean>,
    liveRouteState: State<RoadRouteResult?>,
    remainingDistState: State<Float>,
    durationMinState: State<String>,
    showLocationPromptDialog: MutableState<Boolean>,
    elapsedSecondsState: State<Long>,
    selectedRatingState: State<Int>,
    selectedTagsState: State<Set<String>>,
    reviewCommentState: State<String>,
    myBookingsState: State<UiState<*>>,
    chatMessagesState: State<List<ChatMessage>>,
    trustedContactsState: State<List<SafetyIncident>>,
    profileSafetyState: State<UiState<*>>,
    showMaskedCallSheet: State<Boolean>,
    showSosSafetySheet: State<Boolean>,
    showRapidoInstantSheet: State<Boolean>,
    showSelectLocationSheet: MutableState<Boolean>,
    innerPadding: PaddingValues,
) {
    // The row fills the space left inside the scaffold's innerPadding. Children are laid out from
    // the start edge and pinned to the top, so the rail, when shown, comes first and the content
    // box takes the rest.
    Row(
        modifier = Modifier.fillMaxSize().padding(innerPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The rail needs both flags, so a large screen with showNavRail false gets no rail. The
        // rail keeps no selection of its own. It highlights whatever navTabState holds, and a tap
        // only asks the model to change the tab.
        if (showNavRail && isLargeScreen) {
            // The highlighted tab changes only when the model's tab state changes and navTabState
            // carries the new value back into this composable.
            CustomerSideNavRail(
                tab = navTabState.value,
                onTabSelected = { tab ->
                    model.selectBottomTab(tab)
                },
            )
        }
        // weight(1f) gives this box all the row width the rail does not use. Without the rail it
        // takes the full width.
        Box(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The content width limit is 920 dp on large screens and 640 dp otherwise. The
            // parent's TopCenter alignment places the limited box in the middle. The limit comes
            // before fillMaxSize, which then fills only up to it.
            Box(
                modifier = Modifier.widthIn(max = if (isLargeScreen) 920.dp else 640.dp).fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The decision is read into a local val so the is-checks below can smart-cast it.
                // A property reached through State.value cannot be smart-cast, and the casts are
                // needed to read message and reason.
                val checkDecision = updateState.value.checkDecision
                // Maintenance is checked before the mandatory update, so an active maintenance
                // mode hides a pending mandatory update. The mandatory screen gives way once
                // installState is InstalledSuccessfully, and the normal screens show again. The
                // mandatory install, download and verify callbacks all call
                // startDownloadAndInstall, and the isSilent argument is not used. The install
                // callback shows only a short toast built from the notification setting and the
                // manifest's latestVersion, which is printed as null when there is no manifest.
                // Retry resumes the active download, and the mirror switch always selects
                // DIRECT_WEBSITE_APK.
                if (checkDecision is com.example.update.UpdateCheckDecision.MaintenanceModeActive) {
                    // Maintenance mode replaces the whole app content
                    MaintenanceModeFullScreen(
                        message = checkDecision.message,
                        onRetryConnection = {
                            updateViewModel.checkForUpdates(isManualUserCheck = true)
                        },
                        onWhatsAppSupportClick = {
                            updateViewModel.contactWhatsAppSupport(context)
                        }
                    )
                } else if (checkDecision is com.example.update.UpdateCheckDecision.MandatoryUpdateRequired &&
                    updateState.value.installState !is com.example.update.InstallSessionState.InstalledSuccessfully) {
                    // A mandatory update blocks the app until it is installed
                    MandatoryUpdateFullScreen(
                        state = updateState.value,
                        decision = checkDecision.reason,
                        onInstallMandatoryClick = { isSilent ->
                            updateViewModel.startDownloadAndInstall(context)
                        },
                        onDownloadClick = {
                            updateViewModel.startDownloadAndInstall(context)
                        },
                        onInstallClick = {
                            val agreed = androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled()
                            Toast.makeText(
                                context,
                                "Notification consent (after update) for " +
                                    "${updateState.value.latestManifest?.latestVersion}: " + if (agreed) "GRANTED ✓" else "NOT SELECTED ✗",
                                Toast.LENGTH_SHORT,
                            ).show()
                        },
                        onVerifyClick = {
                            updateViewModel.startDownloadAndInstall(context)
                        },
                        onRetryRoutingClick = {
                            updateViewModel.resumeActiveDownload(context)
                        },
                        onSwitchMirrorClick = {
                            updateViewModel.selectDistributionMode(com.example.update.DistributionMode.DIRECT_WEBSITE_APK)
                        }
                    )
                } else {
                    // RENDER STANDARD CONTENT SCREENS
                    when (screenState.value) {
                        // Home is the only screen here that launches coroutines or permission
                        // requests of its own. The other branches mostly forward clicks straight
                        // to the model or to helpers.
                        CustomerScreen.HOME -> {
                            // The category chip looks up the service whose id is "listening" with
                            // first, which throws if the catalog has no such service. The wallet
                            // toggle maps true to "WALLET" and false to "UPI". A map pin runs
                            // updatePinnedLocation inside scope.launch, so that work belongs to
                            // the passed scope rather than to the click. Recent places become the
                            // pickup unless viaDropOff is true, in which case isPickup is false.
                            HomeDashboardScreen(
                                userLocationName = userLocationNameState.value,
                                userLocationCity = userLocationCityState.value,
                                activeBooking = activeBooking,
                                updateState = updateState.value,
                                locationFix = customerGpsFixState.value,
                                locationManager = locationManager,
                                userName = profile?.displayName?.substringBefore(" ")?.takeIf {
                                    // The greeting uses the first word of the display name. A name
                                    // with no space is used whole. The result is "Friend" when the
                                    // profile or name is null, when the first word is blank, or
                                    // when it equals the excluded name ignoring case. For example,
                                    // "Sam Lee" gives "Sam", while " Sam" with a leading space
                                    // gives an empty first word and so "Friend".
                                    it.isNotBlank() && !it.equals("HeyBuddy", ignoreCase = true)
                                } ?: "Friend",

                                isHomeLoaded = isHomeLoadedState.value,
                                // A "Popular near you" chip opens the live service's buddy list, filtered by it.
                                onCategorySelected = {
                                    model.updateSearchQuery(it)
                                    model.selectServiceCategory(HeyBuddyCatalog.services.first { s -> s.id == "listening" }, goToChooseBuddy = true)
                                },
                                onServiceSelected = { cat ->
                                    model.selectServiceCategory(cat)
                                },
                                onWalletToggled = { model.selectPaymentMethod(if (it) "WALLET" else "UPI") },
                                onOpenWalletClick = {
                                    navigateToWallet(model)
                                },
                                onOpenAllServicesClick = {
                                    navigateToSelectService(model)
                                },
                                onInstantBookingClick = {
                                    openInstantBooking(model)
                                },
                                onTrackBookingClick = { booking ->
                                    openBooking(model, booking)
                                },
                                onRestartUpdateDownload = {
                                    updateViewModel.restartDownloadFromBeginning(context)
                                },
                                onOpenUpdateCenter = {
                                    updateViewModel.setShowUpdateCenterSheet(true)
                                },
                                onMapPointSelected = { lat, lng ->
                                    scope.launch {
                                        // The pin is snapped to the street and reverse-geocoded.
                                        // A map pin always sets the pickup, never the drop-off.
                                        updatePinnedLocation(locationManager, lat, lng, model, scope)
                                    }
                                },
                                onDetectGpsLocation = {
                                    if (locationManager.hasLocationPermission()) {
                                        // With permission already granted, the refresh starts
                                        // straight away. The snackbar is shown as soon as
                                        // refreshLiveGpsLocation returns, not when a fix arrives.
                                        model.refreshLiveGpsLocation(locationManager)
                                        model.showSnackbar("Hardware-Accelerated GPS Resolved Successfully!")
                                    } else {
                                        // The counter is raised before each permission request.
                                        // Three places in this composable raise it: this GPS
                                        // button, the tracking screen's refresh, and the accuracy
                                        // dialog's turn-on action.
                                        locationPermissionRequestCount.intValue += 1
                                        // The accuracy prompt callback runs before the system
                                        // permission dialog is launched, so any state it sets is
                                        // already in place when that dialog opens.
                                        showLocationAccuracyPrompt()
                                        // Fine and coarse are requested together, which lets the
                                        // system permission dialog offer a choice between precise
                                        // and approximate location. The result goes to the
                                        // launcher's callback, which the caller owns.
                                        fineLocationPermissionLauncher.launch(
                                            arrayOf(
                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                            ),
                                        )
                                    }
                                },
                                onSelectRecentLocation = { place, viaDropOff ->
                                    model.selectPlaceFromSearch(place, isPickup = !viaDropOff)
                                },
                                buddies = nearbyBuddiesState.value,
                                recentPlaces = recentPlacesState.value,
                            )
                        }
                        // Back from the service list goes through selectBottomTab(HOME) rather
                        // than navigateBack. The home tab is always the target, whatever screen
                        // came before.
                        CustomerScreen.SELECT_SERVICE -> {
                            // Picking a service here calls the same selectServiceCategory as the
                            // home grid, with no goToChooseBuddy argument.
                            SelectServiceScreen(
                                onBackClick = { model.selectBottomTab(BottomNavTab.HOME) },
                                onServiceSelected = { cat ->
                                    model.selectServiceCategory(cat)
                                },
                            )
                        }

                        // The buddy list comes from model.getFilteredBuddies() on each
                        // recomposition of this branch, not from a passed State. Only the sort
                        // filter shown on the chips is read from buddySortFilterState.
                        CustomerScreen.CHOOSE_BUDDY -> {
                            // A filter chip only calls setBuddyFilter. The list changes when a
                            // later recomposition calls getFilteredBuddies again.
                            ChooseBuddyScreen(
                                selectedService = bookingDraftState.value.selectedService,
                                sortFilter = buddySortFilterState.value,
                                buddies = model.getFilteredBuddies(),
                                onBackClick = { model.selectBottomTab(BottomNavTab.HOME) },
                                onFilterSelected = { model.setBuddyFilter(it) },
                                onBuddyClick = { buddy ->
                                    model.selectBuddyForBooking(buddy)
                                },
                                // Select picks the buddy (which opens the instant sheet) and books through the details page instead.
                                onSelectBuddy = {
                                    model.dismissInstantBooking()
                                    model.navigateTo(CustomerScreen.BOOKING_DETAILS)
                                },
                            )
                        }

                        // The booking form edits the draft held by the model. Every field change
                        // goes through one of the updateDraft calls or selectPaymentMethod, and
                        // the screen reads the draft back from bookingDraftState.
                        CustomerScreen.BOOKING_DETAILS -> {
                            // isProcessing is the shared model flag, so it also reflects work that
                            // payment, rating or profile actions start. Wallet toggling maps true
                            // and false to "WALLET" and "UPI", as on home.
                            BookingDetailsScreen(
                                draft = bookingDraftState.value,
                                isProcessing = isProcessingState.value,
                                onBackClick = { model.selectBottomTab(BottomNavTab.HOME) },
                                onDateSelected = { timestamp -> model.updateDraftDate(timestamp) },
                                onTimeSelected = { model.updateDraftTime(it) },
                                onPickupChanged = { model.updateDraftPickupAddress(it) },
                                onWalletToggled = { model.selectPaymentMethod(if (it) "WALLET" else "UPI") },
                                onConfirmBooking = {
                                    model.confirmAndCreateBooking()
                                },
                            )
                        }

                        // Refresh on this screen takes one of three paths. Without permission it
                        // only asks for it. With permission but precise location off, it shows the
                        // accuracy dialog. Only with both does it start tracking. Unlike the home
                        // screen's GPS button, it does not call showLocationAccuracyPrompt
                        // before asking.
                        CustomerScreen.LIVE_TRACKING -> {
                            // onCancelServiceClick is null when there is no active booking.
                            // Otherwise it is a lambda that cancels the booking captured during
                            // this composition.
                            LiveTrackingScreen(
                                activeBooking = activeBooking,
                                locationFix = customerGpsFixState.value,
                                liveRoute = liveRouteState.value,
                                remainingDistKm = remainingDistState.value,
                                durationMin = durationMinState.value,
                                onDashboardClick = {
                                    model.selectBottomTab(BottomNavTab.HOME)
                                },
                                onRefreshLocationClick = {
                                    if (!locationManager.hasLocationPermission()) {
                                        // The counter goes up here just as on home, before the
                                        // system dialog is launched.
                                        locationPermissionRequestCount.intValue += 1
                                        // The same fine and coarse pair is requested, so this
                                        // result reaches the caller's launcher callback in the
                                        // same way as one from home.
                                        fineLocationPermissionLauncher.launch(
                                            arrayOf(
                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                            ),
                                        )
                                    } else if (!locationManager.isDeviceLocationEnabled()) {
                                        // Setting this shared flag makes the accuracy dialog
                                        // further down in this box draw on the next recomposition.
                                        // Its confirm action opens the system location settings.
                                        showLocationPromptDialog.value = true
                                    } else {
                                        // The refresh runs only when permission is granted and
                                        // device location is on. Otherwise the branches above
                                        // handle the case and no refresh starts.
                                        model.refreshLiveGpsLocation(locationManager)
                                        // The snackbar text is the same as on home and appears
                                        // right after the refresh call returns.
                                        model.showSnackbar("Hardware-Accelerated GPS Resolved Successfully!")
                                    }
                                },
                                onOpenCustomerChat = { buddyId ->
                                    model.openChat(buddyId)
                                },
                                onMaskedCallSimulate = {
                                    model.setShowCallSheet(true)
                                },
                                onSosSafetyClick = {
                                    onSosTap(model)
                                },
                                onSimulateStatusStep = {
                                    model.simulateServiceStatusProgression()
                                },
                                onStartAndroidBackgroundMonitor = onStartBackgroundMonitor,
                                onClearMessages = { model.clearSnackbar() },
                                onCancelServiceClick = activeBooking?.let { booking ->
                                    { model.cancelBooking(booking) }
                                },
                            )
                        }

                        // The ongoing screen shows elapsedSecondsState as it is passed in.
                        // Finishing, adding charges and opening the call sheet are all model
                        // calls, and SOS uses the same onSosTap helper as live tracking.
                        CustomerScreen.ONGOING_SERVICE -> {
                            // The background monitor and snackbar clearing are wired the same way
                            // as on live tracking, so both screens share the caller's
                            // onStartBackgroundMonitor.
                            OngoingServiceScreen(
                                activeBooking = activeBooking,
                                elapsedSeconds = elapsedSecondsState.value,
                                onFinishServiceClick = {
                                    model.endOngoingService()
                                },
                                onMaskedCallSimulate = {
                                    model.setShowCallSheet(true)
                                },
                                onSosSafetyClick = {
                                    onSosTap(model)
                                },
                                onAddAddedCharges = {
                                    model.addExtraCharges()
                                },
                                onStartAndroidBackgroundMonitor = onStartBackgroundMonitor,
                                onClearMessages = { model.clearSnackbar() },
                            )
                        }

                        // The model pays with the method it holds, which the method chips set.
                        CustomerScreen.PAYMENT -> {
                            // The method chips pass their string straight to selectPaymentMethod.
                            // onPay takes no argument, so the payment uses whatever method the
                            // model holds at that moment.
                            PaymentScreen(
                                activeBooking = activeBooking,
                                profile = profile,
                                selectedPaymentMethod = selectedPaymentMethodState.value,
                                isProcessing = isProcessingState.value,
                                onBackClick = { model.selectBottomTab(BottomNavTab.HOME) },
                                onPaymentMethodSelected = { method -> model.selectPaymentMethod(method) },
                                onPay = {
                                    model.processPayment()
                                },
                            )
                        }

                        // The rating screen keeps no state of its own. Stars, tags and comment are
                        // sent to the model and come back through their three States.
                        CustomerScreen.RATE_BUDDY -> {
                            // isSubmitting reuses isProcessingState, so the submit indicator
                            // follows any model operation that sets that flag. Skip and submit are
                            // separate model calls.
                            RateBuddyScreen(
                                activeBooking = activeBooking,
                                selectedRating = selectedRatingState.value,
                                selectedTags = selectedTagsState.value,
                                reviewComment = reviewCommentState.value,
                                isSubmitting = isProcessingState.value,
                                onBackClick = { model.selectBottomTab(BottomNavTab.HOME) },
                                onRatingSelected = { model.setRatingStars(it) },
                                onTagClick = { model.toggleReviewTag(it) },
                                onCommentChanged = { model.updateReviewComment(it) },
                                onSubmitClick = { model.submitBuddyReview() },
                                onSkipClick = { model.skipReview() },
                            )
                        }

                        // The list shows the myBookings parameter, while the loading flag comes
                        // from myBookingsState. isLoading is true only while that state is
                        // UiState.Loading, so an error or success state shows the list as it is.
                        CustomerScreen.MY_BOOKINGS -> {
                            // Rate uses openBooking, the same helper as home's track-booking
                            // action. Cancel goes through the cancelBooking helper, not straight
                            // to the model.
                            MyBookingsScreen(
                                bookings = myBookings,
                                onBackClick = { navigateBackFromBookings(model) },
                                onRebookClick = { model.rebookService(it) },
                                onCancelClick = { cancelBooking(model, it) },
                                onRateClick = { openBooking(model, it) },
                                onMaskedCallClick = { model.setShowCallSheet(true) },
                                isLoading = myBookingsState.value is UiState.Loading,
                            )
                        }

                        // The chat hub's back button calls model.navigateBack(), unlike most
                        // screens here, which go to the home tab.
                        CustomerScreen.CHAT_HUB -> {
                            // Messages are sent through the sendChatMessage helper with the typed
                            // text. Choosing a buddy opens that chat through the same openChat as
                            // the tracking screen.
                            ChatHubScreen(
                                activeBooking = activeBooking,
                                bookings = myBookings,
                                buddies = nearbyBuddiesState.value,
                                conversations = chatMessagesState.value,
                                onBackClick = { model.navigateBack() },
                                onBuddySelected = { model.openChat(it) },
                                onSendMessage = { sendChatMessage(model, it) },
                                onMaskedCallClick = { model.setShowCallSheet(true) },
                            )
                        }

                        // The wallet balance is 0L when the profile is null, so the screen always
                        // receives a number.
                        CustomerScreen.WALLET -> {
                            // Back and add-money go through navigateBackFromWallet and topUpWallet
                            // rather than model methods directly.
                            CustomerWalletScreen(
                                balance = profile?.walletBalance ?: 0L,
                                onBackClick = { navigateBackFromWallet(model) },
                                onAddMoneyClick = { topUpWallet(model) },
                            )
                        }

                        // The profile screen mixes model calls with helper functions for contacts,
                        // walkthrough replay, account reset and sign-out. It also holds the update
                        // settings section as a slot.
                        CustomerScreen.PROFILE_SAFETY -> {
                            // profilePanel is collected with collectAsStateWithLifecycle inside
                            // this branch, so it is collected only while this screen is composed
                            // and the lifecycle allows it. The update section's check button runs
                            // a manual check, and its other three buttons all open the update
                            // center sheet.
                            ProfileAndSafetyScreen(
                                profile = profile,
                                activeTabIndex = activeProfileTabIndex,
                                trustedContacts = trustedContactsState.value,
                                isProcessing = isProcessingState.value,
                                onOpenTrustedVaultClick = { model.openTrustedVault() },
                                onOpenNotificationCenter = { model.openNotificationCenter() },
                                onOpenDataSafetyPanels = { model.openDataSafetyPanels() },
                                onAddTrustedContact = { name, info ->
                                    updateEmergencyContact(model, name, info)
                                },
                                onAddSecondaryBuddyClick = { model.addSecondaryBuddy() },
                                onEditProfileClick = { model.openEditProfile() },
                                openPanel = model.profilePanel.collectAsStateWithLifecycle().value,
                                onClosePanel = { model.closeProfilePanel() },
                                onSaveCity = { model.selectCity(it) },
                                onOpenAndroid15BackgroundMonitor = onStartBackgroundMonitor,
                                onReplayWalkthrough = { onReplayWalkthrough(model) },
                                onResetAccount = { onResetAccountToZeroData(model, context) },
                                onSignOut = {
                                    // Leaves Firebase (the root then shows sign-in) and clears
                                    // the Credential Manager state in the passed scope.
                                    signOut(credentialManager, scope)
                                },
                                isLoading = profileSafetyState.value is UiState.Loading,
                                updateSection = {
                                    UpdateSettingsSection(
                                        state = updateState.value,
                                        onUpdateIntentSubmit = { updateViewModel.checkForUpdates(isManualUserCheck = true) },
                                        onOpenMirrorManagerClick = { updateViewModel.setShowUpdateCenterSheet(true) },
                                        onOpenRolloutControlClick = { updateViewModel.setShowUpdateCenterSheet(true) },
                                        onOpenAdditionalDetailsClick = { updateViewModel.setShowUpdateCenterSheet(true) },
                                    )
                                },
                            )
                        }
                    }
                }

                // The dialog is drawn after the main content, so it sits on top of whichever
                // screen is showing. Dismissing only hides it, with no refresh and no counter
                // change.
                if (showLocationPromptDialog.value) {
                    // On confirm, the dialog is hidden and the request counter bumped before the
                    // system location settings are opened. A GPS refresh is started first so it is
                    // already running when the user comes back with location on.
                    LocationAccuracyPromptDialog(
                        onDismiss = { showLocationPromptDialog.value = false },
                        onTurnOnClick = {
                            showLocationPromptDialog.value = false
                            locationPermissionRequestCount.intValue += 1
                            model.refreshLiveGpsLocation(locationManager)
                            val gpsSettingsIntent = android.content.Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                            )
                            context.startActivity(gpsSettingsIntent)
                        },
                    )
                }

                // The argument to the download callback is ignored, so every start from this
                // dialog calls startDownloadAndInstall.
                if (updateState.value.showOptionalUpdateDialog) {
                    // Defer and skip both call dismissRemindMeLater. The mirror switch always
                    // selects DIRECT_WEBSITE_APK, release notes open the update center sheet, and
                    // allow-in-settings passes the context and the whole updateState to
                    // onUnknownSourceSettingsClick. The install callback only shows the same
                    // notification toast as the mandatory screen.
                    TelegramStyleUpdateDialog(
                        state = updateState.value,
                        onStartDownloadClick = { _ ->
                            updateViewModel.startDownloadAndInstall(context)
                        },
                        onDeferUpdateClick = {
                            updateViewModel.dismissRemindMeLater()
                        },
                        onSkipVersionClick = {
                            updateViewModel.dismissRemindMeLater()
                        },
                        onInstallClick = {
                            val agreed = androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled()
                            Toast.makeText(
                                context,
                                "Notification consent (after update) for " +
                                    "${updateState.value.latestManifest?.latestVersion}: " + if (agreed) "GRANTED ✓" else "NOT SELECTED ✗",
                                Toast.LENGTH_SHORT,
                            ).show()
                        },
                        onViewReleaseNotesClick = {
                            updateViewModel.setShowUpdateCenterSheet(true)
                        },
                        onRetryRoutingClick = {
                            updateViewModel.resumeActiveDownload(context)
                        },
                        onSwitchMirrorClick = {
                            updateViewModel.selectDistributionMode(com.example.update.DistributionMode.DIRECT_WEBSITE_APK)
                        },
                        onAllowInSettingsClick = { onUnknownSourceSettingsClick(context, updateState) },
                    )
                }

                // The update center's controls each call the view model member that does their job;
                // beta updates switch the release channel between BETA and STABLE.
                if (updateState.value.showUpdateCenterSheet) {
                    // Dismissal clears the same showUpdateCenterSheet flag that the home, profile
                    // and optional dialog entry points set to true. The sheet stays composed for
                    // as long as that flag is true.
                    UpdateCenterModalBottomSheet(
                        state = updateState.value,
                        onDismissRequest = { updateViewModel.setShowUpdateCenterSheet(false) },
                        onManualCheckNow = { updateViewModel.checkForUpdates(isManualUserCheck = true) },
                        onOpenReleaseHistory = { updateViewModel.openUpdateDialog() },
                        onSetReleaseChannel = { updateViewModel.selectReleaseChannel(it) },
                        onSetDistributionMode = { updateViewModel.selectDistributionMode(it) },
                        onSetDemoScenario = { updateViewModel.selectSimulationScenario(it) },
                        onSetAutoDownload = { updateViewModel.setBackgroundDownloadEnabled(it) },
                        onSetWifiOnly = { updateViewModel.setWifiOnlyEnabled(it) },
                        onSetBetaUpdates = { updateViewModel.selectReleaseChannel(if (it) com.example.update.ReleaseChannel.BETA else com.example.update.ReleaseChannel.STABLE) },
                    )
                }

                // The sheet's visibility comes from the caller's State. Dismissal goes through
                // onCallSheetDismissed, and this composable never writes the flag itself.
                if (showMaskedCallSheet.value) {
                    // Without an active booking, the name comes from the draft's selected buddy
                    // and the phone is an empty string.
                    MaskedCallBottomSheet(
                        buddyName = activeBooking?.displayBuddyName ?: bookingDraftState.value.selectedBuddy.name,
                        buddyPhone = activeBooking?.partnerPhone ?: "",
                        onDismiss = { onCallSheetDismissed(model) },
                    )
                }

                // The buddy name falls back the same way as the masked-call sheet. The context is
                // handed on with the alert fields, for the emergency dial.
                if (showSosSafetySheet.value) {
                    // The heading, notes and share-location flag from the sheet are passed on
                    // unchanged to onSosTriggered together with the model.
                    SosSafetyBottomSheet(
                        buddyName = activeBooking?.displayBuddyName ?: bookingDraftState.value.selectedBuddy.name,
                        onDismiss = { onSosSheetDismissed(model) },
                        onSubmitAlert = { heading, notes, shareLoc ->
                            onSosTriggered(model, context, heading, notes, shareLoc)
                        },
                    )
                }

                // The instant booking sheet needs a pickup address even before GPS has settled, so
                // it works one out below from three sources.
                if (showRapidoInstantSheet.value) {
                    // The draft is read once so the sheet, the rate and the pickup fallback all
                    // use the same snapshot during this composition.
                    val bookingDraft = bookingDraftState.value
                    // The same snapshot feeds both the pickup fallback and locationResolved, so
                    // they cannot disagree within one composition.
                    val customerGpsFix = customerGpsFixState.value
                    // Pickup falls back from the draft address to the GPS address, then to the chosen location name
                    val rawPickup = bookingDraft.pickupAddress
                        .takeIf { it.isNotBlank() }
                        ?: customerGpsFix.addressLine
                            .takeIf { it.isNotBlank() && !it.contains("Acquiring", ignoreCase = true) }
                        ?: userLocationNameState.value.takeIf {
                            // For example, with an empty draft pickup, a GPS line reading
                            // "Acquiring fix", and a location name of "Live GPS", every candidate
                            // is rejected and the pickup is "". A saved draft address always wins
                            // over the other two sources.
                            it.isNotBlank() &&
                                !it.equals("Live Location", ignoreCase = true) &&
                                !it.equals("Live GPS", ignoreCase = true)
                        }
                        ?: ""
                    // locationResolved is true only for a live hardware fix. The time callback
                    // flips isNow, so "now" is passed on as not scheduled, together with the slot.
                    // Pickup edits go through a helper, while venue edits go straight to the
                    // model.
                    RapidoInstantBookingBottomSheet(
                        draftState = bookingDraft,
                        currentPickupAddress = rawPickup,
                        locationResolved = customerGpsFix.isLiveHardwareFix,
                        baseRatePerHour = bookingDraft.selectedBuddy.hourlyRate,
                        isProcessing = isProcessingState.value,
                        onDismiss = { onInstantBookingDismissed(model) },
                        onUpdateDate = { model.updateDraftDate(it) },
                        onUpdateTime = { isNow, slot -> onDraftScheduleModeChanged(model, !isNow, slot) },
                        onUpdatePickup = { onDraftPickupAddressChanged(model, it) },
                        onUpdateVenue = { venue -> model.updateDraftDropVenueAddress(venue) },
                        onConfirm = {
                            onInstantBookingSubmitted(model)
                        },
                        onOpenMapPicker = {
                            openMapPickerFromInstantBooking(model, showSelectLocationSheet)
                        },
                    )
                }

                // Every way out of the location sheet hides it and reopens the instant booking with
                // the current draft's service, buddy and timing, so closing the picker always
                // returns to the instant-booking flow. A picked place sets the pickup address and
                // its coordinates first.
                if (showSelectLocationSheet.value) {
                    // All three callbacks get showSelectLocationSheet and bookingDraftState so the
                    // helpers can hide this sheet and reopen the instant booking from the current
                    // draft. The use-current-location path also receives locationManager.
                    SelectLocationBottomSheet(
                        locationFix = customerGpsFixState.value,
                        locationManager = locationManager,
                        onDismiss = {
                            onInstantBookingOpened(model, showSelectLocationSheet, bookingDraftState)
                        },
                        onUseCurrentLocation = {
                            onLiveGpsBookingOpened(model, locationManager, showSelectLocationSheet, bookingDraftState)
                        },
                        onPlaceSelected = { place ->
                            onPlaceSelectedForBooking(model, showSelectLocationSheet, bookingDraftState, place)
                        },
                    )
                }
            }
        }
    }
}
