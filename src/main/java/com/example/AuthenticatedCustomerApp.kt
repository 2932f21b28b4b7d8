/*
 * Builds the signed-in customer UI. It collects the view model's flows into Compose state and runs
 * the location flow: an effect keyed on a trigger counter either requests location permission or
 * starts GPS fixes, and the permission and settings results receive that counter. It also shows
 * snackbars, fetches a road route between the buddy and the customer, and handles back navigation.
 * If a walkthrough replay is pending, that screen replaces everything; otherwise the collected
 * state goes to AuthenticatedCustomerContent, which derives the remaining route figures and
 * renders the scaffold.
 */
package com.example

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.credentials.CredentialManager
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.data.model.Booking
import com.example.data.model.UserProfile
import com.example.location.CustomerLocationManager
import com.example.ui.screens.CustomerWelcomeWalkthroughScreen
import com.example.update.UpdateViewModel
import com.example.viewmodel.CustomerScreen
import com.example.viewmodel.CustomerViewModel
import com.example.viewmodel.UiState
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import com.example.data.model.BuddyProfile
import com.example.data.model.ChatMessage
import com.example.data.model.SafetyIncident
import com.example.location.CustomerGpsFix
import com.example.location.RoadRouteResult
import com.example.ui.components.SavedAddressStore
import com.example.update.UpdateUiState
import com.example.viewmodel.BookingDraftState
import com.example.viewmodel.BottomNavTab
import com.example.viewmodel.BuddySortFilter
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Statuses are compared after upper-casing with Locale.ROOT, so "completed", "Paid" and "REVIEWED"
 * all count as finished; any other status, such as "CANCELLED", does not.
 */
private val BOOKING_FINISHED_STATES = setOf("COMPLETED", "PAID", "REVIEWED")

/**
 * Owns every effect, launcher and piece of shared location state for the signed-in app, and leaves
 * layout to AuthenticatedCustomerContent.
 */
@Composable
fun AuthenticatedCustomerApp(viewModel: CustomerViewModel, updateViewModel: UpdateViewModel) {
 val context = LocalContext.current
 // This scope is tied to the composable, not to any one effect, so work launched in it outlives
 // restarts of the location effect below.
 val scope = rememberCoroutineScope()
 // Keyed on the context, so the credential and location managers are rebuilt only when the context
 // changes, not on every recomposition.
 val credentialManager = remember(context) { CredentialManager.create(context) }
 val locationManager = remember(context) { CustomerLocationManager(context) }
 // Changing this value restarts the location stream effect below.
 val locationStreamTrigger = remember { mutableIntStateOf(0) }
 // Shared by the accuracy prompt, the lifecycle observer and the content, which receives it as
 // showLocationPromptDialog.
 val locationPromptShown = remember { mutableStateOf(false) }
 // Local UI state rather than view model state; the content gets the mutable holder so it can open
 // and close the sheet itself.
 val showSelectLocationSheet = remember { mutableStateOf(false) }

 // The settings result is handed the trigger counter as well as the manager, so the result handler
 // can reach the location effect.
 val locationSettingsLauncher = rememberLauncherForActivityResult(
  ActivityResultContracts.StartIntentSenderForResult()
 ) { result ->
  onLocationSettingsResult(viewModel, locationManager, locationStreamTrigger, result)
 }
 // Must be declared after the settings launcher it passes on and before the permission launcher,
 // whose callback captures it.
 val triggerLocationAccuracyPrompt: () -> Unit = {
  requestLocationAccuracy(
   context, viewModel, locationManager, locationStreamTrigger, locationSettingsLauncher, locationPromptShown
  )
 }
 val permissionLauncher = rememberLauncherForActivityResult(
  ActivityResultContracts.RequestMultiplePermissions()
 ) { grants ->
  onLocationPermissionResult(locationManager, triggerLocationAccuracyPrompt, viewModel, locationStreamTrigger, grants)
 }

 // Each new trigger value cancels the running block, including any GPS collection suspended in it,
 // and starts a fresh check of permission and device location.
 LaunchedEffect(locationStreamTrigger.intValue) {
  if (locationManager.hasLocationPermission()) {
   if (!locationManager.isDeviceLocationEnabled()) {
    // The accuracy prompt is only fired here; the initial fix and collection below start
    // regardless of how the prompt ends.
    triggerLocationAccuracyPrompt()
   }
   // Receives the composable's scope rather than this effect's, so anything it launches there is
   // not cancelled when the trigger changes.
   loadInitialGpsFix(locationManager, viewModel, scope)
   collectHardwareGpsFixes(locationManager, viewModel)
  } else if (locationStreamTrigger.intValue == 0) {
   // Ask only once on first start; later restarts come from the permission result.
   permissionLauncher.launch(
    arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
   )
  }
 }

 // Each flow is collected only while the lifecycle is at least STARTED and yields a State that the
 // content reads lazily.
 val currentScreen = viewModel.currentScreen.collectAsStateWithLifecycle()
 val selectedTab = viewModel.selectedTab.collectAsStateWithLifecycle()
 val searchQuery = viewModel.searchQuery.collectAsStateWithLifecycle()
 val selectedCity = viewModel.selectedCity.collectAsStateWithLifecycle()
 val customerGpsFix = viewModel.customerGpsFix.collectAsStateWithLifecycle()
 val isLocationFetching = viewModel.isLocationFetching.collectAsStateWithLifecycle()
 val isInitialLoading = viewModel.isInitialLoading.collectAsStateWithLifecycle()
 val onlineBuddies = viewModel.onlineBuddies.collectAsStateWithLifecycle()
 val activeRoadRoute = viewModel.activeRoadRoute.collectAsStateWithLifecycle()
 val buddyFilter = viewModel.buddyFilter.collectAsStateWithLifecycle()
 val bookingDraft = viewModel.bookingDraft.collectAsStateWithLifecycle()
 val profileState = viewModel.profileState.collectAsStateWithLifecycle()
 val bookingsState = viewModel.bookingsState.collectAsStateWithLifecycle()
 val messagesState = viewModel.messagesState.collectAsStateWithLifecycle()
 val incidentsState = viewModel.incidentsState.collectAsStateWithLifecycle()
 val selectedPaymentMethod = viewModel.selectedPaymentMethod.collectAsStateWithLifecycle()
 val ratingStars = viewModel.ratingStars.collectAsStateWithLifecycle()
 val selectedReviewTags = viewModel.selectedReviewTags.collectAsStateWithLifecycle()
 val reviewComment = viewModel.reviewComment.collectAsStateWithLifecycle()
 val liveTimerSeconds = viewModel.liveTimerSeconds.collectAsStateWithLifecycle()
 val buddyRouteProgress = viewModel.buddyRouteProgress.collectAsStateWithLifecycle()
 val enteredOtp = viewModel.enteredOtp.collectAsStateWithLifecycle()
 val isBusy = viewModel.isBusy.collectAsStateWithLifecycle()
 val snackbarMessage = viewModel.snackbarMessage.collectAsStateWithLifecycle()
 val showCallSheet = viewModel.showCallSheet.collectAsStateWithLifecycle()
 val showSosSheet = viewModel.showSosSheet.collectAsStateWithLifecycle()
 val showInstantBookingSheet = viewModel.showInstantBookingSheet.collectAsStateWithLifecycle()
 val showReplayWalkthrough = viewModel.showReplayWalkthrough.collectAsStateWithLifecycle()
 val updateUiState = updateViewModel.uiState.collectAsStateWithLifecycle()

 val lifecycleOwner = LocalLifecycleOwner.current
 // observeAppLifecycle is the effect's last expression, so it must return the dispose result; the
 // observer is re-registered whenever the lifecycle owner changes.
 DisposableEffect(lifecycleOwner) {
  observeAppLifecycle(
   lifecycleOwner, updateViewModel, context, locationManager, locationPromptShown, locationStreamTrigger
  )
 }

 val snackbarHostState = remember { SnackbarHostState() }
 // showSnackbar suspends until dismissal, and only then is the message cleared. If a new message
 // arrives first, the effect restarts, cancelling the old snackbar before its clear runs. Clearing
 // is also what lets the same text show again later.
 LaunchedEffect(snackbarMessage.value) {
  val message = snackbarMessage.value
  if (!message.isNullOrBlank()) {
   snackbarHostState.showSnackbar(message)
   viewModel.clearSnackbar()
  }
 }

 // Profile is null and bookings empty whenever the state is anything other than Success, such as
 // loading or error.
 val profile = (profileState.value as? UiState.Success<UserProfile>)?.data
 val bookings = (bookingsState.value as? UiState.Success<List<Booking>>)?.data ?: emptyList()
 // The dispatch flow wins; getActiveBooking() is only a fallback and is called again on every
 // recomposition where that flow is null.
 val activeBooking = viewModel.activeDispatchBooking.collectAsStateWithLifecycle().value ?: viewModel.getActiveBooking()
 // Recounted only when the bookings list changes; for statuses completed, PAID and CANCELLED the
 // count is 2.
 val completedBookingCount = remember(bookings) {
  bookings.count { BOOKING_FINISHED_STATES.contains(it.status.uppercase(Locale.ROOT)) }
 }

 // Rebuilt on every recomposition, so it always shares the latest active booking, GPS fix and
 // draft.
 val onShareLiveSafetyLocation: () -> Unit = {
  shareLiveSafetyLocation(activeBooking, context, viewModel, customerGpsFix, bookingDraft)
 }

 // Re-runs when either end of the route moves or the buddy changes; changes to the online buddy
 // list alone do not restart it.
 LaunchedEffect(
  customerGpsFix.value.latitude,
  customerGpsFix.value.longitude,
  activeBooking?.buddyId,
  activeBooking?.partnerLatitude,
  activeBooking?.partnerLongitude,
  bookingDraft.value.selectedBuddy.id
 ) {
  // Prefer the booking's displayed buddy position, otherwise the matching online buddy.
  val buddyLat = activeBooking?.displayBuddyLat?.takeIf { it != 0.0 }
   ?: onlineBuddies.value.firstOrNull {
    // Without an active booking, the draft's selected buddy is looked up in the online list; if no
    // buddy matches, the coordinate falls back to 0.0.
    it.id == (activeBooking?.buddyId ?: bookingDraft.value.selectedBuddy.id)
   }?.latitude ?: 0.0
  val buddyLng = activeBooking?.displayBuddyLng?.takeIf { it != 0.0 }
   ?: onlineBuddies.value.firstOrNull {
    it.id == (activeBooking?.buddyId ?: bookingDraft.value.selectedBuddy.id)
   }?.longitude ?: 0.0
  // 0.0 is treated as "no position", so no route is requested until both the buddy and the
  // customer have non-zero coordinates; a fix at latitude 0.0 is skipped too.
  if (buddyLat != 0.0 && buddyLng != 0.0 &&
   customerGpsFix.value.latitude != 0.0 && customerGpsFix.value.longitude != 0.0
  ) {
   // Runs inside the effect's coroutine, so a key change during the fetch cancels it if the call
   // suspends.
   val route = locationManager.fetchRoadRoute(
    buddyLat, buddyLng, customerGpsFix.value.latitude, customerGpsFix.value.longitude
   )
   // The view model stores the route, and it returns here through activeRoadRoute to feed the
   // remaining distance and time.
   viewModel.updateActiveRoadRoute(route)
  }
 }

 // Disabled on HOME, so back there falls through to the next handler instead of navigating inside
 // the app.
 BackHandler(enabled = currentScreen.value != CustomerScreen.HOME) {
  handleBackNavigation(viewModel)
 }

 // Only these four screens count as roots; the flag is passed on as showNavRail.
 val isRootScreen = listOf(
  CustomerScreen.HOME,
  CustomerScreen.MY_BOOKINGS,
  CustomerScreen.CHAT_HUB,
  CustomerScreen.PROFILE_SAFETY
 ).contains(currentScreen.value)

 // The early return comes after every effect above is registered, so location, snackbar and route
 // effects keep running while the walkthrough covers the app.
 if (showReplayWalkthrough.value) {
  CustomerWelcomeWalkthroughScreen {
   finishReplayWalkthrough(viewModel)
  }
  return
 }

 // Full-size box whose constraints scope is handed to the content for the scaffold call.
 BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
  AuthenticatedCustomerContent(
   constraintsScope = this,
   isRootScreen = isRootScreen,
   viewModel = viewModel,
   selectedTab = selectedTab,
   snackbarHostState = snackbarHostState,
   updateViewModel = updateViewModel,
   context = context,
   updateUiState = updateUiState,
   activeBooking = activeBooking,
   locationManager = locationManager,
   profile = profile,
   scope = scope,
   permissionLauncher = permissionLauncher,
   triggerLocationAccuracyPrompt = triggerLocationAccuracyPrompt,
   onShareLiveSafetyLocation = onShareLiveSafetyLocation,
   selectedPaymentMethod = selectedPaymentMethod,
   bookingDraft = bookingDraft,
   bookings = bookings,
   completedBookingCount = completedBookingCount,
   credentialManager = credentialManager,
   currentScreen = currentScreen,
   selectedCity = selectedCity,
   searchQuery = searchQuery,
   customerGpsFix = customerGpsFix,
   isLocationFetching = isLocationFetching,
   locationStreamTrigger = locationStreamTrigger,
   onlineBuddies = onlineBuddies,
   isInitialLoading = isInitialLoading,
   buddyFilter = buddyFilter,
   isBusy = isBusy,
   activeRoadRoute = activeRoadRoute,
   buddyRouteProgress = buddyRouteProgress,
   enteredOtp = enteredOtp,
   locationPromptShown = locationPromptShown,
   liveTimerSeconds = liveTimerSeconds,
   ratingStars = ratingStars,
   selectedReviewTags = selectedReviewTags,
   reviewComment = reviewComment,
   bookingsState = bookingsState,
   messagesState = messagesState,
   incidentsState = incidentsState,
   profileState = profileState,
   showCallSheet = showCallSheet,
   showSosSheet = showSosSheet,
   showInstantBookingSheet = showInstantBookingSheet,
   showSelectLocationSheet = showSelectLocationSheet
  )
 }
}

/**
 * The signed-in app's frame: the scaffold (bottom bar, snackbars) around the screen switch, with the
 * states collected in [AuthenticatedCustomerApp] handed on under the switch's names.
 */
@Composable
private fun AuthenticatedCustomerContent(
 constraintsScope: BoxWithConstraintsScope,
 isRootScreen: Boolean,
 viewModel: CustomerViewModel,
 selectedTab: State<BottomNavTab>,
 snackbarHostState: SnackbarHostState,
 updateViewModel: UpdateViewModel,
 context: Context,
 updateUiState: State<UpdateUiState>,
 activeBooking: Booking?,
 locationManager: CustomerLocationManager,
 profile: UserProfile?,
 scope: CoroutineScope,
 permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
 triggerLocationAccuracyPrompt: () -> Unit,
 onShareLiveSafetyLocation: () -> Unit,
 selectedPaymentMethod: State<String>,
 bookingDraft: State<BookingDraftState>,
 bookings: List<Booking>,
 completedBookingCount: Int,
 credentialManager: CredentialManager,
 currentScreen: State<CustomerScreen>,
 selectedCity: State<String>,
 searchQuery: State<String>,
 customerGpsFix: State<CustomerGpsFix>,
 isLocationFetching: State<Boolean>,
 locationStreamTrigger: MutableIntState,
 onlineBuddies: State<List<BuddyProfile>>,
 isInitialLoading: State<Boolean>,
 buddyFilter: State<BuddySortFilter>,
 isBusy: State<Boolean>,
 activeRoadRoute: State<RoadRouteResult?>,
 buddyRouteProgress: State<Float>,
 enteredOtp: State<String>,
 locationPromptShown: MutableState<Boolean>,
 liveTimerSeconds: State<Long>,
 ratingStars: State<Int>,
 selectedReviewTags: State<Set<String>>,
 reviewComment: State<String>,
 bookingsState: State<UiState<List<Booking>>>,
 messagesState: State<List<ChatMessage>>,
 incidentsState: State<List<SafetyIncident>>,
 profileState: State<UiState<UserProfile?>>,
 showCallSheet: State<Boolean>,
 showSosSheet: State<Boolean>,
 showInstantBookingSheet: State<Boolean>,
 showSelectLocationSheet: MutableState<Boolean>
) {
 // Home counts as loaded once the first load is over; the header shows the chosen place over the
 // fix's city area.
 val isHomeLoaded = remember { derivedStateOf { !isInitialLoading.value } }
 // Derived from the GPS fix's city-area label and passed on as userLocationCityState, separate
 // from the selected city name.
 val cityArea = remember { derivedStateOf { customerGpsFix.value.cityAreaLabel } }
 // Recent places are re-read from the saved-places store whenever the screen changes.
 val recentPlaces = remember(currentScreen.value) { mutableStateOf(SavedAddressStore.loadRecent(context)) }
 // What is left of the buddy's route, by the progress along it.
 val remainingDistKm = remember {
  // For a 12.0 km route at progress 0.25 this gives 9.0 km; with no route it is 0.
  derivedStateOf { ((activeRoadRoute.value?.distanceKm ?: 0.0) * (1f - buddyRouteProgress.value)).toFloat() }
 }
 val remainingMinutes = remember {
  // For a 20-minute route at progress 0.25 this gives 15 and yields "15"; 7 minutes at progress
  // 0.5 gives 3.5, which rounds to "4".
  derivedStateOf { ((activeRoadRoute.value?.durationMinutes ?: 0) * (1f - buddyRouteProgress.value)).roundToInt().toString() }
 }
 // Puts the box's constraints scope in receiver position for the scaffold call.
 with(constraintsScope) {
  // The scaffold supplies the content padding and whether the layout is expanded; the latter is
  // passed on as isLargeScreen, and the root-screen flag as showNavRail.
  CustomerAppScaffold(isRootScreen, viewModel, selectedTab, snackbarHostState) { padding, isExpandedLayout ->
   AuthenticatedCustomerAppContent(
    showNavRail = isRootScreen,
    isLargeScreen = isExpandedLayout,
    model = viewModel,
    navTabState = selectedTab,
    updateViewModel = updateViewModel,
    context = context,
    updateState = updateUiState,
    activeBooking = activeBooking,
    locationManager = locationManager,
    profile = profile,
    scope = scope,
    fineLocationPermissionLauncher = permissionLauncher,
    showLocationAccuracyPrompt = triggerLocationAccuracyPrompt,
    onStartBackgroundMonitor = onShareLiveSafetyLocation,
    selectedPaymentMethodState = selectedPaymentMethod,
    bookingDraftState = bookingDraft,
    myBookings = bookings,
    // The profile screen opens on its first (profile) tab.
    activeProfileTabIndex = 0,
    credentialManager = credentialManager,
    screenState = currentScreen,
    userLocationNameState = selectedCity,
    userLocationCityState = cityArea,
    customerGpsFixState = customerGpsFix,
    isHomeLoadedState = isHomeLoaded,
    locationPermissionRequestCount = locationStreamTrigger,
    nearbyBuddiesState = onlineBuddies,
    recentPlacesState = recentPlaces,
    buddySortFilterState = buddyFilter,
    isProcessingState = isBusy,
    liveRouteState = activeRoadRoute,
    remainingDistState = remainingDistKm,
    durationMinState = remainingMinutes,
    showLocationPromptDialog = locationPromptShown,
    elapsedSecondsState = liveTimerSeconds,
    selectedRatingState = ratingStars,
    selectedTagsState = selectedReviewTags,
    reviewCommentState = reviewComment,
    myBookingsState = bookingsState,
    chatMessagesState = messagesState,
    trustedContactsState = incidentsState,
    profileSafetyState = profileState,
    showMaskedCallSheet = showCallSheet,
    showSosSafetySheet = showSosSheet,
    showRapidoInstantSheet = showInstantBookingSheet,
    showSelectLocationSheet = showSelectLocationSheet,
    innerPadding = padding,
   )
  }
 }
}
