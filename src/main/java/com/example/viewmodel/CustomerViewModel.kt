/*
 * Holds the customer-side screen state of a companion-booking app as StateFlows and turns user
 * actions into repository calls. Navigation is a back stack of CustomerScreen values; its top
 * drives currentScreen and the selected bottom tab. The booking draft, GPS fix, Start Code, timer
 * and sheet toggles are private MutableStateFlows exposed read-only, while repository streams for
 * profile, bookings, messages, incidents and the active booking are turned into StateFlows with
 * stateIn. An init collector reacts to each status change of the active booking with a snackbar
 * and, from certain screens, a navigation step. The online buddy list merges a repository
 * directory with an HTTP directory fetched by refreshOnlineBuddies, and a one-second ticker
 * advances the session timer and the buddy's route progress.
 */
package com.example.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.Booking
import com.example.data.model.BuddyProfile
import com.example.data.model.ChatMessage
import com.example.data.model.HeyBuddyCatalog
import com.example.data.model.SafetyIncident
import com.example.data.model.ServiceCategory
import com.example.data.model.UserProfile
import com.example.data.repository.HeyBuddyRepository
import com.example.location.CustomerGpsFix
import com.example.location.CustomerLocationManager
import com.example.location.GeoMath
import com.example.location.PlaceSearchResult
import com.example.location.RoadRouteResult
import com.example.location.SpatialCellIndexer
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import org.json.JSONArray

/**
 * Takes the repository and the signed-in user's id, which scope every observed stream;
 * initialDisplayName and initialEmail seed ensureUserProfile in init, and the display name is also
 * the chat sender name while the profile has not loaded.
 */
class CustomerViewModel(
    internal val repository: HeyBuddyRepository,
    internal val currentUserId: String,
    private val initialDisplayName: String = "HeyBuddy Member",
    private val initialEmail: String = ""
) : ViewModel() {

    /**
     * STOP_TIMEOUT_MILLIS keeps each WhileSubscribed upstream running for 5 s after its last
     * collector leaves, so a collector that returns within that window reuses the running stream.
     */
    companion object {
        private const val STOP_TIMEOUT_MILLIS = 5000L
        private const val TAG = "CustomerViewModel"
    }

    // Navigation Stack & Active Tab
    private val _screenStack = MutableStateFlow(listOf(CustomerScreen.HOME))
    /**
     * An empty stack reads as HOME. Eagerly starts the mapping at construction, so
     * currentScreen.value is current even with no UI collector, which the init collector and the
     * ticker read.
     */
    val currentScreen: StateFlow<CustomerScreen> = _screenStack
        .map { it.lastOrNull() ?: CustomerScreen.HOME }
        .stateIn(viewModelScope, SharingStarted.Eagerly, CustomerScreen.HOME)

    /**
     * Kept in step with the stack by navigateTo, navigateBack and selectBottomTab; only the four
     * root screens change it.
     */
    private val _selectedTab = MutableStateFlow(BottomNavTab.HOME)
    val selectedTab: StateFlow<BottomNavTab> = _selectedTab.asStateFlow()

    // Location Search State
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * "Live Location" is the default label; openInstantBooking treats it and "Live GPS" as no
     * usable area. Written by selectCity, search selection, map pins, hardware fixes and account
     * reset.
     */
    internal val _selectedCity = MutableStateFlow("Live Location")
    val selectedCity: StateFlow<String> = _selectedCity.asStateFlow()

    // Hardware Live GPS Coordinate Fix
    internal val _customerGpsFix = MutableStateFlow(
        CustomerGpsFix(
            latitude = 0.0,
            longitude = 0.0,
            accuracyMeters = 0f,
            addressLine = "Acquiring live GPS...",
            cityAreaLabel = "Live Location",
            shortPinTitle = "Current Location"
        )
    )
    /**
     * The starting value has 0.0/0.0 coordinates and an address containing "Acquiring". Across
     * this class a latitude or longitude of exactly 0.0 means no position and an address
     * containing "Acquiring" means no address, so both are tested before the fix is used.
     */
    val customerGpsFix: StateFlow<CustomerGpsFix> = _customerGpsFix.asStateFlow()

    // Real-time driving road routing and polyline geometry
    private val _activeRoadRoute = MutableStateFlow<RoadRouteResult?>(null)
    /**
     * Set only by updateActiveRoadRoute and cleared to null by resetAccountToZeroData.
     */
    val activeRoadRoute: StateFlow<RoadRouteResult?> = _activeRoadRoute.asStateFlow()

    // Saved Favourites & Rider Selection Filters
    private val _favouritePlaceIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Place ids toggled by toggleFavouritePlace; held in memory only and emptied on account reset.
     */
    val favouritePlaceIds: StateFlow<Set<String>> = _favouritePlaceIds.asStateFlow()

    /**
     * Chooses the sort order applied in getFilteredBuddiesForService; NEARBY until setBuddyFilter
     * changes it.
     */
    private val _buddyFilter = MutableStateFlow(BuddySortFilter.NEARBY)
    val buddyFilter: StateFlow<BuddySortFilter> = _buddyFilter.asStateFlow()

    // Checkout State & Payment Processing
    internal val _bookingDraft = MutableStateFlow(BookingDraftState())
    /**
     * Single-field setters copy one value into the draft with update, while openInstantBooking and
     * selectServiceCategory overwrite whole groups of fields; confirmAndCreateBooking reads one
     * snapshot of it.
     */
    val bookingDraft: StateFlow<BookingDraftState> = _bookingDraft.asStateFlow()

    /**
     * Id of the booking the session screens follow; null means none. Each change restarts
     * messagesState and activeDispatchBooking through transformLatest, which drops the collection
     * for the previous id.
     */
    internal val _activeBookingId = MutableStateFlow<String?>(null)
    val activeBookingId: StateFlow<String?> = _activeBookingId.asStateFlow()

    /**
     * processPayment treats only the value "WALLET" specially; any other method skips the balance
     * check.
     */
    private val _selectedPaymentMethod = MutableStateFlow("UPI")
    val selectedPaymentMethod: StateFlow<String> = _selectedPaymentMethod.asStateFlow()

    // Review and Rating Entry
    internal val _ratingStars = MutableStateFlow(5)
    /**
     * Clamped to 1..5 by setRatingStars; starts at 5.
     */
    val ratingStars: StateFlow<Int> = _ratingStars.asStateFlow()

    /**
     * Holds at most six tags, a limit enforced in toggleReviewTag.
     */
    internal val _selectedReviewTags = MutableStateFlow<Set<String>>(emptySet())
    val selectedReviewTags: StateFlow<Set<String>> = _selectedReviewTags.asStateFlow()

    internal val _reviewComment = MutableStateFlow("")
    val reviewComment: StateFlow<String> = _reviewComment.asStateFlow()

    // Active Live Ticker (Timer in seconds) and Buddy Route progression
    internal val _liveTimerSeconds = MutableStateFlow(0L)
    /**
     * Seeded from booking.elapsedSeconds by the init collector, openBookingFromList and
     * verifyOtpAndStartSession, incremented once per second by the ticker, and sent with status
     * writes to the repository.
     */
    val liveTimerSeconds: StateFlow<Long> = _liveTimerSeconds.asStateFlow()

    /**
     * Advanced by the ticker in steps of 0.015 and never above 0.94 there; set back to 0 when a
     * new booking is created and by account reset.
     */
    internal val _buddyRouteProgress = MutableStateFlow(0f) // 0.0 (start) to 1.0 (arrived)
    val buddyRouteProgress: StateFlow<Float> = _buddyRouteProgress.asStateFlow()

    // Start Service OTP check gate
    internal val _enteredOtp = MutableStateFlow("")
    /**
     * Holds at most four digits via updateEnteredOtp; after confirmAndCreateBooking succeeds it
     * already contains the generated Start Code, and openBookingFromList loads the booking's
     * displayOtp into it.
     */
    val enteredOtp: StateFlow<String> = _enteredOtp.asStateFlow()

    // Batch Errors and Feedback
    private val _snackbarMessage = MutableStateFlow<String?>(null)
    /**
     * One message slot: each showSnackbar replaces the previous text, and clearSnackbar or a
     * hardware location update can empty it.
     */
    val snackbarMessage: StateFlow<String?> = _snackbarMessage.asStateFlow()

    internal val _isBusy = MutableStateFlow(false)
    /**
     * Set true before booking creation, payment, review submission and account reset are launched;
     * booking creation and reset set it back to false once the repository call returns.
     */
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()

    // Hardware GPS Live Coordinate loading topbar sync state
    private val _isLocationFetching = MutableStateFlow(false)
    /**
     * True while refreshLiveGpsLocation waits for a location; updateHardwareGpsFix also sets it
     * false.
     */
    val isLocationFetching: StateFlow<Boolean> = _isLocationFetching.asStateFlow()

    // Splash loader & safety drawer visibility toggles
    private val _isInitialLoading = MutableStateFlow(true)
    /**
     * Set false once, 850 ms after construction, by the last launch in init.
     */
    val isInitialLoading: StateFlow<Boolean> = _isInitialLoading.asStateFlow()

    private val _showChatSheet = MutableStateFlow(false)
    val showChatSheet: StateFlow<Boolean> = _showChatSheet.asStateFlow()

    private val _showCallSheet = MutableStateFlow(false)
    val showCallSheet: StateFlow<Boolean> = _showCallSheet.asStateFlow()

    private val _showSosSheet = MutableStateFlow(false)
    val showSosSheet: StateFlow<Boolean> = _showSosSheet.asStateFlow()

    private val _showInstantBookingSheet = MutableStateFlow(false)
    val showInstantBookingSheet: StateFlow<Boolean> = _showInstantBookingSheet.asStateFlow()

    private val _showReplayWalkthrough = MutableStateFlow(false)
    val showReplayWalkthrough: StateFlow<Boolean> = _showReplayWalkthrough.asStateFlow()

    // Panel opened from the Profile & Safety screen (null = none)
    private val _profilePanel = MutableStateFlow<String?>(null)
    /**
     * Holds one of the fixed key strings written by the open methods near the end of the class,
     * such as "TRUSTED_VAULT"; closeProfilePanel sets it back to null.
     */
    val profilePanel: StateFlow<String?> = _profilePanel.asStateFlow()

    // Reactive persistence streams for current user
    val profileState: StateFlow<UiState<UserProfile?>> = ProfileStateFlow(repository.observeUserProfile(currentUserId), this)
        .catch { e: Throwable -> emitProfileError(e) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), UiState.Loading)

    /**
     * Until the first value arrives its value is UiState.Loading, so every reader in this class
     * falls back to an empty list unless the state is Success with non-null data.
     */
    val bookingsState: StateFlow<UiState<List<Booking>>> = BookingsStateFlow(repository.observeBookings(currentUserId), this)
        .catch { e: Throwable -> BookingsStateErrorHandler()(this, e) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), UiState.Loading)

    // Dynamically collects messages for currently active session booking ID
    @OptIn(ExperimentalCoroutinesApi::class)
    val messagesState: StateFlow<List<ChatMessage>> = _activeBookingId
        .transformLatest { bookingId -> collectMessages(this, bookingId) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), emptyList())

    /**
     * A failure is logged and replaced by an empty list; the caught upstream does not emit after
     * that.
     */
    val incidentsState: StateFlow<List<SafetyIncident>> = repository.observeIncidents(currentUserId)
        .catch { e: Throwable ->
            Log.e(TAG, "Error fetching safety incidents", e)
            emit(emptyList())
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), emptyList())

    // Live booking tracking for currently active session ID
    @OptIn(ExperimentalCoroutinesApi::class)
    val activeDispatchBooking: StateFlow<Booking?> = _activeBookingId
        .transformLatest(ActiveDispatchBookingTransform(this))
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), null)

    // Online companion partners list: repository directory + cloud directory enrichment
    private val _cloudOnlineBuddies = MutableStateFlow<List<BuddyProfile>>(emptyList())

    /**
     * Recomputed whenever the repository directory, the HTTP directory or the GPS fix changes, and
     * started eagerly so methods can read .value without a UI collector. HTTP entries come first
     * in the result; repository entries follow unless their id was already taken.
     */
    val onlineBuddies: StateFlow<List<BuddyProfile>> = combine(
        repository.observeOnlineBuddiesDirectory(),
        _cloudOnlineBuddies,
        _customerGpsFix
    ) { firestoreSeeds, cloudBuddies, fix ->
        val coordinateBlacklist = setOf("seed_partner_a", "seed_partner_b", "seed_partner_c", "seed_partner_d", "seed_partner_e", "seed_partner_f")
        val result = mutableListOf<BuddyProfile>()
        // Tracks ids already in result, so each id appears once and an HTTP entry keeps its slot
        // over a repository entry with the same id.
        val seen = mutableSetOf<String>()

        // A coordinate of exactly 0.0 on either side means unknown, so the buddy's stored
        // distanceKm is used instead of the haversine distance.
        fun distanceKmFromFix(b: BuddyProfile): Double {
            return if (fix.latitude == 0.0 || fix.longitude == 0.0 || b.latitude == 0.0 || b.longitude == 0.0) {
                b.distanceKm
            } else {
                GeoMath.haversineDistanceKm(fix.latitude, fix.longitude, b.latitude, b.longitude)
            }
        }

        cloudBuddies.forEach { c ->
            val raw = distanceKmFromFix(c)
            // Distances from 0.1 to 50 km are rounded to one decimal: 2.345 → 23.45 → 23 → 2.3.
            // Anything else falls back to the stored distance raised to at least 0.1, so an
            // unknown HTTP distance of 0.0 becomes 0.1.
            val km = if (raw in 0.1..50.0) (raw * 10).roundToInt() / 10.0 else c.distanceKm.coerceAtLeast(0.1)
            // ETA is km × 3.8 rounded and clamped to 2..45: 2.3 km → 8.74 → 9; 0.1 km → 0.38 → 0 →
            // 2.
            val eta = if (km > 0.0) (km * 3.8).roundToInt().coerceIn(2, 45) else c.etaMinutes
            seen.add(c.id)
            result.add(c.copy(distanceKm = km, etaMinutes = eta))
        }

        // Repository entries are dropped when their lowercased id contains a listed key or their
        // lowercased name contains that key with underscores turned into spaces.
        firestoreSeeds.forEach { f ->
            val isCoordinateBlacklisted = coordinateBlacklist.any { bad ->
                f.id.lowercase().contains(bad) || f.name.lowercase().contains(bad.replace("_", " "))
            }
            if (isCoordinateBlacklisted) return@forEach

            val raw = distanceKmFromFix(f)
            // Unlike the HTTP branch there is no 0.1 floor here, so an out-of-range or zero
            // distance keeps the stored value and, when that is 0.0, the stored etaMinutes.
            val km = if (raw in 0.1..50.0) (raw * 10).roundToInt() / 10.0 else f.distanceKm
            val eta = if (km > 0.0) (km * 3.8).roundToInt().coerceIn(2, 45) else f.etaMinutes
            val enriched = f.copy(distanceKm = km, etaMinutes = eta)

            // For an id already supplied by the HTTP list only that entry's distanceKm is replaced
            // with the repository-based value; its etaMinutes and every other field stay as
            // computed above.
            if (f.id in seen) {
                val idx = result.indexOfFirst { it.id == f.id }
                if (idx >= 0) {
                    val cloud = result[idx]
                    result[idx] = cloud.copy(
                        distanceKm = enriched.distanceKm
                    )
                }
            } else {
                seen.add(f.id)
                result.add(enriched)
            }
        }
        result
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Runs after the properties declared above it: the profile is ensured, the status collector
     * subscribes to activeDispatchBooking for the view model's whole life, the HTTP directory is
     * fetched, the ticker starts and the splash timer is armed.
     */
    init {
        viewModelScope.launch {
            // initialCity is whatever _selectedCity holds at construction, which is "Live
            // Location".
            repository.ensureUserProfile(
                initialDisplayName = initialDisplayName,
                initialEmail = initialEmail,
                initialCity = _selectedCity.value
            )
        }
        viewModelScope.launch {
            // Last status acted on per booking id, so a re-emission with an unchanged status
            // repeats neither snackbars nor navigation.
            val loggedBookingStatuses = mutableMapOf<String, String>()
            activeDispatchBooking.collectLatest { booking ->
                if (booking == null || booking.status == "CANCELLED" || booking.status == "REJECTED") {
                    // Cancelled and rejected bookings leave before their status is recorded or the
                    // timer is touched, so nothing below runs for them.
                    return@collectLatest
                }
                val prev = loggedBookingStatuses[booking.id]
                loggedBookingStatuses[booking.id] = booking.status

                // Runs on every emission, before the change check, so the ticker's local count is
                // replaced by the stored elapsedSeconds each time the booking emits.
                _liveTimerSeconds.value = booking.elapsedSeconds

                val st = booking.status.uppercase(Locale.ROOT)
                // The change check compares the raw status while the when below matches the
                // uppercased one; each branch navigates only from the screens it lists, so a user
                // who has moved elsewhere keeps their screen.
                if (prev != booking.status) {
                    when (st) {
                        "ACCEPTED", "EN_ROUTE" -> {
                            showSnackbar("Buddy accepted your request. Tap to view Start Code.")
                            // Example: ACCEPTED arriving while CHOOSE_BUDDY is showing pushes
                            // LIVE_TRACKING; the same change seen on PROFILE_SAFETY only shows the
                            // snackbar.
                            if (currentScreen.value == CustomerScreen.HOME || currentScreen.value == CustomerScreen.CHOOSE_BUDDY) {
                                navigateTo(CustomerScreen.LIVE_TRACKING)
                            }
                        }
                        "ARRIVED" -> {
                            showSnackbar("Buddy arrived at the meeting spot.")
                            if (currentScreen.value == CustomerScreen.LIVE_TRACKING) {
                                // Copies the booking's stored pickup coordinates into the draft,
                                // only while the tracking screen is visible.
                                _bookingDraft.update {
                                    it.copy(
                                        pickupLat = booking.pickupLat,
                                        pickupLng = booking.pickupLng
                                    )
                                }
                            }
                        }
                        "ONGOING" -> {
                            if (currentScreen.value == CustomerScreen.LIVE_TRACKING || currentScreen.value == CustomerScreen.HOME) {
                                showSnackbar("Companion session started.")
                                navigateTo(CustomerScreen.ONGOING_SERVICE)
                            }
                        }
                        "COMPLETED" -> {
                            showSnackbar("Session completed. Review your transparent summary.")
                            if (currentScreen.value == CustomerScreen.LIVE_TRACKING || currentScreen.value == CustomerScreen.ONGOING_SERVICE) {
                                navigateTo(CustomerScreen.PAYMENT)
                            }
                        }
                        "PAID" -> {
                            // Clears the draft notes only when PAYMENT is on top of the stack; no
                            // navigation happens for PAID.
                            if (_screenStack.value.lastOrNull() == CustomerScreen.PAYMENT) {
                                _bookingDraft.value = _bookingDraft.value.copy(
                                    notes = ""
                                )
                            }
                        }
                        "SOS_HALTED" -> {
                            showSnackbar("Session halted safely. Safety Trust Desk notified.")
                            // Replaces the back stack with HOME alone.
                            selectBottomTab(BottomNavTab.HOME)
                        }
                        "DISPUTED" -> {
                            showSnackbar("Session disputed. Kept on hold by Safety Team.")
                        }
                    }
                }
            }
        }
        // At this point the fix still holds the 0.0 placeholder, so the HTTP entries carry no
        // measured distance until onlineBuddies re-measures them against later fixes.
        refreshOnlineBuddies()
        startLiveSessionTicker()

        // Show premium splash loader for 850ms then dismiss
        viewModelScope.launch {
            delay(850)
            _isInitialLoading.value = false
        }
    }

    /**
     * Fetches the online partners list over HTTP on the IO dispatcher and publishes it to
     * _cloudOnlineBuddies, which feeds onlineBuddies. Each call replaces the previous list, and a
     * non-200 response publishes an empty list. Calls are not deduplicated, so overlapping
     * refreshes may finish in any order and the last to finish sets the value.
     */
    fun refreshOnlineBuddies() {
        viewModelScope.launch(Dispatchers.IO) {
            // The fix is read once when the coroutine starts; GPS updates arriving during the
            // request do not change these distances.
            val targetLat = _customerGpsFix.value.latitude
            val targetLng = _customerGpsFix.value.longitude
            val coordinateBlacklist = setOf("seed_partner_a", "seed_partner_b", "seed_partner_c", "seed_partner_d", "seed_partner_e", "seed_partner_f")
            val buddies = mutableListOf<BuddyProfile>()
            try {
                val url = URL(com.example.data.remote.HeyBuddyBackendConfig.onlinePartnersUrl)
                val conn = url.openConnection() as HttpURLConnection
                // Connect and read each time out after 3 s; a timeout throws into the outer catch.
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                conn.requestMethod = "GET"
                conn.setRequestProperty("Accept", "application/json")
                try {
                    if (conn.responseCode == 200) {
                        val json = conn.inputStream.bufferedReader().use { it.readText() }
                        val arr = JSONArray(json)

                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            val id = obj.optString("id", "").trim()
                            // Entries with a blank id or an id exactly equal to a listed key are
                            // skipped; unlike onlineBuddies, this check matches neither substrings
                            // nor names.
                            if (id.isBlank() || id in coordinateBlacklist) continue

                            val rLat = obj.optDouble("latitude", 0.0)
                            val rLng = obj.optDouble("longitude", 0.0)
                            val km = if (targetLat != 0.0 && targetLng != 0.0 && rLat != 0.0 && rLng != 0.0) {
                                GeoMath.haversineDistanceKm(targetLat, targetLng, rLat, rLng)
                            } else {
                                0.0
                            }
                            // Example: 0.04 km → 0.4 → 0 → 0.0, then raised to 0.1; 3.26 km → 32.6
                            // → 33 → 3.3. Without coordinates distance and ETA both stay 0.
                            val safeKm = if (km > 0.0) ((km * 10).roundToInt() / 10.0).coerceAtLeast(0.1) else 0.0
                            val eta = if (safeKm > 0.0) (safeKm * 3.8).roundToInt().coerceIn(2, 45) else 0

                            // completed_trips fills both reviewCount and completedSessions; absent
                            // JSON fields take the defaults given below, and a blank name becomes
                            // "Verified Buddy".
                            val completedTrips = obj.optInt("completed_trips", 0)
                            buddies.add(
                                BuddyProfile(
                                    id = id,
                                    name = obj.optString("name", "").takeIf { it.isNotBlank() } ?: "Verified Buddy",
                                    rating = obj.optDouble("rating", 0.0),
                                    reviewCount = completedTrips,
                                    distanceKm = safeKm,
                                    hourlyRate = obj.optLong("hourly_rate", 149L),
                                    verified = obj.optBoolean("aadhaar_verified", false),
                                    tags = listOf("Verified Partner", "Public Venue"),
                                    languages = listOf("English", "Hindi"),
                                    bio = "Active HeyBuddy companion online now.",
                                    serviceIds = listOf("listening"),
                                    etaMinutes = eta,
                                    completedSessions = completedTrips,
                                    avatarColorHex = 0xFFF59E0B,
                                    latitude = rLat,
                                    longitude = rLng
                                )
                            )
                        }
                    }
                } finally {
                    // Runs whether reading and parsing finished or threw, before control reaches
                    // the outer catch.
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // The cloud directory is optional; keep whatever was parsed so far
            }
            // Assigned on every path, even with an empty list, so it always replaces the earlier
            // result.
            _cloudOnlineBuddies.value = buddies
        }
    }

    /**
     * Runs a one-second loop in viewModelScope; cancelling the stored job first keeps a second
     * call from running two loops.
     */
    private fun startLiveSessionTicker() {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (true) {
                delay(1000)

                // 1. Update the live timer if session is verified and ongoing
                val activeBooking = getActiveBooking()
                val bookingStatus = activeBooking?.status?.uppercase(Locale.ROOT)
                // The timer also counts whenever ONGOING_SERVICE is showing, even when the booking
                // status is not ONGOING or no booking is found. Example: ten ticks on that screen
                // add 10 s.
                val isOngoing = bookingStatus == "ONGOING" || bookingStatus == "IN_PROGRESS" || currentScreen.value == CustomerScreen.ONGOING_SERVICE
                if (isOngoing) {
                    _liveTimerSeconds.update { it + 1 }
                }

                // 2. Animate buddy travel route timeline on Live Tracking
                val isEnRoute = bookingStatus == "EN_ROUTE" || bookingStatus == "ACCEPTED"
                // Progress moves only while LIVE_TRACKING is visible and the status is ACCEPTED or
                // EN_ROUTE; this loop never raises it to 1.0.
                if (currentScreen.value == CustomerScreen.LIVE_TRACKING && isEnRoute) {
                    _buddyRouteProgress.update { p ->
                        if (p < 0.94f) {
                            val increment = 0.015f // takes ~63 seconds to reach arrival
                            (p + increment).coerceAtMost(0.94f)
                        } else {
                            p
                        }
                    }
                }
            }
        }
    }

    private var timerJob: Job? = null

    // --- Navigation & Tab System ---

    fun navigateTo(screen: CustomerScreen) {
        // Pushes the screen unless it is already on top, so repeated calls from status emissions
        // do not stack duplicates; a screen deeper in the stack can still be pushed again.
        _screenStack.update { currentStack ->
            if (currentStack.lastOrNull() != screen) {
                currentStack + screen
            } else {
                currentStack
            }
        }
        // Only the four root screens move the bottom tab; pushing any other screen keeps the tab
        // already selected.
        when (screen) {
            CustomerScreen.HOME -> _selectedTab.value = BottomNavTab.HOME
            CustomerScreen.MY_BOOKINGS -> _selectedTab.value = BottomNavTab.BOOKINGS
            CustomerScreen.CHAT_HUB -> _selectedTab.value = BottomNavTab.CHAT
            CustomerScreen.PROFILE_SAFETY -> _selectedTab.value = BottomNavTab.PROFILE
            else -> {}
        }
    }

    /**
     * Switching tabs discards the back stack: the stack becomes the tab's root screen alone, so
     * navigateBack from there goes to HOME or returns false.
     */
    fun selectBottomTab(tab: BottomNavTab) {
        _selectedTab.value = tab
        val targetScreen = when (tab) {
            BottomNavTab.HOME -> CustomerScreen.HOME
            BottomNavTab.BOOKINGS -> CustomerScreen.MY_BOOKINGS
            BottomNavTab.CHAT -> CustomerScreen.CHAT_HUB
            BottomNavTab.PROFILE -> CustomerScreen.PROFILE_SAFETY
        }
        _screenStack.value = listOf(targetScreen)
    }

    /**
     * Example: [HOME, CHOOSE_BUDDY, LIVE_TRACKING] pops to CHOOSE_BUDDY and returns true;
     * [MY_BOOKINGS] becomes [HOME] and returns true; [HOME] returns false, leaving back handling
     * to the caller.
     */
    fun navigateBack(): Boolean {
        val stack = _screenStack.value
        if (stack.size > 1) {
            val newStack = stack.dropLast(1)
            _screenStack.value = newStack
            val top = newStack.last()
            when (top) {
                CustomerScreen.HOME -> _selectedTab.value = BottomNavTab.HOME
                CustomerScreen.MY_BOOKINGS -> _selectedTab.value = BottomNavTab.BOOKINGS
                CustomerScreen.CHAT_HUB -> _selectedTab.value = BottomNavTab.CHAT
                CustomerScreen.PROFILE_SAFETY -> _selectedTab.value = BottomNavTab.PROFILE
                else -> {}
            }
            return true
        } else if (stack.firstOrNull() != CustomerScreen.HOME) {
            _screenStack.value = listOf(CustomerScreen.HOME)
            _selectedTab.value = BottomNavTab.HOME
            return true
        }
        return false
    }

    // --- Location Filters & Search ---

    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
    }

    /**
     * Blank input is ignored; the label changes at once, the profile preference is written
     * asynchronously, and the snackbar shows without waiting for that write.
     */
    fun selectCity(city: String) {
        val cleanCity = city.trim()
        if (cleanCity.isBlank()) return

        _selectedCity.value = cleanCity
        viewModelScope.launch {
            repository.updateProfilePreferences(city = cleanCity)
        }
        showSnackbar("Meeting area updated to $cleanCity")
    }

    /**
     * Wall-clock time of the last refresh that passed the cooldown.
     */
    private var lastGpsRefreshTimestampMs = 0L

    fun refreshLiveGpsLocation(locationManager: CustomerLocationManager) {
        // Debounced with a 3s cooldown
        val now = System.currentTimeMillis()
        // The cooldown applies only once a real latitude is known; while the fix is still the 0.0
        // placeholder every call goes through. Example: with a known fix, calls at 0 ms and 1500
        // ms run only the first.
        if (now - lastGpsRefreshTimestampMs < 3000 && _customerGpsFix.value.latitude != 0.0) {
            return
        }
        lastGpsRefreshTimestampMs = now

        viewModelScope.launch {
            _isLocationFetching.value = true
            // Example: a fetch taking 300 ms is followed by a 600 ms delay, while one taking 1.2 s
            // adds none.
            val startTime = System.currentTimeMillis()
            val fix = locationManager.fetchFreshCurrentLocation()
            val elapsed = System.currentTimeMillis() - startTime

            // Keep the loader visible for at least 900ms
            if (elapsed < 900) {
                delay(900 - elapsed)
            }

            // A null result shows a snackbar only when device location is off; otherwise the
            // previous fix stays without any message.
            if (fix != null) {
                updateHardwareGpsFix(fix)
            } else if (!locationManager.isDeviceLocationEnabled()) {
                showSnackbar("Turn on device location to auto-detect your public meeting spot.")
            }
            _isLocationFetching.value = false
        }
    }

    /**
     * With isPickup the customer's own fix, the selected city and the draft pickup all move to the
     * place; otherwise only the draft changes, and both its pickup and drop fields receive the
     * place.
     */
    fun selectPlaceFromSearch(place: PlaceSearchResult, isPickup: Boolean = true) {
        // SMART ADDRESS ENHANCEMENT: Combine fallback display names dynamically
        val smartAddress = if (place.fullAddress.startsWith(place.title, ignoreCase = true)) {
            place.fullAddress
        } else {
            "${place.title}, ${place.fullAddress}"
        }

        if (isPickup) {
            _customerGpsFix.update { fix ->
                fix.copy(
                    latitude = place.latitude,
                    longitude = place.longitude,
                    addressLine = smartAddress,
                    cityAreaLabel = place.cityArea.takeIf { it.isNotBlank() } ?: place.title,
                    shortPinTitle = place.title
                )
            }
            _selectedCity.value = place.cityArea.takeIf { it.isNotBlank() } ?: place.title
            _bookingDraft.update { draft ->
                draft.copy(
                    pickupAddress = smartAddress,
                    pickupLat = place.latitude,
                    pickupLng = place.longitude
                )
            }
        } else {
            _bookingDraft.update { draft ->
                draft.copy(
                    pickupAddress = smartAddress,
                    dropVenueAddress = smartAddress,
                    pickupLat = place.latitude,
                    pickupLng = place.longitude,
                    dropLat = place.latitude,
                    dropLng = place.longitude
                )
            }
        }
    }

    /**
     * Prepares the draft for an immediate or two-hours-later request and opens the booking sheet.
     * The service falls back to the "listening" catalog entry, then to the first catalog service,
     * when none is given or it is coming soon; the buddy is preferBuddy, else the first online
     * buddy free of this user's active bookings, else the catalog's on-demand dispatch buddy.
     */
    fun openInstantBooking(service: ServiceCategory? = null, preferBuddy: BuddyProfile? = null, startScheduled: Boolean = false) {
        // Real-time proximity snapshot: always refresh the dispatch list
        refreshOnlineBuddies()

        val pickedService = service?.takeIf { !it.isComingSoon }
            ?: HeyBuddyCatalog.services.firstOrNull { it.id == "listening" }
            ?: HeyBuddyCatalog.services.first()

        // Pickup order: a real GPS address, then the draft's pickup, then a selected city other
        // than the live-location labels, else empty, which confirmAndCreateBooking later fills
        // from coordinates or refuses.
        val area = _customerGpsFix.value.addressLine.takeIf { it.isNotBlank() && !it.contains("Acquiring", ignoreCase = true) }
            ?: _bookingDraft.value.pickupAddress.takeIf { it.isNotBlank() }
            ?: _selectedCity.value.takeIf { it.isNotBlank() && !it.equals("Live Location", ignoreCase = true) && !it.equals("Live GPS", ignoreCase = true) }
            ?: ""

        // Busy = has an active booking; available (free) = not assigned to another customer
        val activeBuddyIds = bookingsState.value.let { state ->
            if (state is UiState.Success && state.data != null) {
                // Busy buddies come from this customer's own bookings only, and only while
                // bookingsState is Success; during Loading every online buddy counts as free.
                state.data.filter { b ->
                    b.status in listOf("EN_ROUTE", "ARRIVED", "ONGOING")
                }.map { it.buddyId }.toSet()
            } else {
                emptySet()
            }
        }

        // Reads the current onlineBuddies value; the refresh started above runs asynchronously and
        // is not awaited here.
        val availableBuddies = onlineBuddies.value.filter { it.id !in activeBuddyIds }
        // preferBuddy skips the busy filter; confirmAndCreateBooking later refuses a busy buddy
        // other than the dispatch one.
        val buddy = preferBuddy ?: availableBuddies.firstOrNull() ?: HeyBuddyCatalog.ON_DEMAND_DISPATCH_BUDDY

        // Duration is pulled into 1..3 here, narrower than updateDraftDuration's 1..8; the drop
        // venue resets to the service's default meeting spot, and public venue and safety consent
        // are preset to true.
        _bookingDraft.update { draft ->
            draft.copy(
                selectedService = pickedService,
                selectedBuddy = buddy,
                scheduledDate = "Today",
                scheduledTime = if (startScheduled) "Today +2h" else "Right Now",
                isScheduledLater = startScheduled,
                durationHours = draft.durationHours.coerceIn(1, 3),
                pickupAddress = area,
                dropVenueAddress = pickedService.defaultMeetingSpot,
                pickupLat = _customerGpsFix.value.latitude,
                pickupLng = _customerGpsFix.value.longitude,
                isPublicVenue = true,
                safetyConsentChecked = true
            )
        }
        _showInstantBookingSheet.value = true
    }

    fun dismissInstantBooking() {
        _showInstantBookingSheet.value = false
    }

    /**
     * A null slotLabel gives "Today +2h" or "Right Now"; a label beginning with "Tomorrow", such
     * as "Tomorrow 10 AM", sets the date to "Tomorrow", and any other label sets "Today".
     */
    fun updateDraftScheduleMode(isScheduled: Boolean, slotLabel: String? = null) {
        _bookingDraft.update { draft ->
            val label = slotLabel ?: (if (isScheduled) "Today +2h" else "Right Now")
            draft.copy(
                isScheduledLater = isScheduled,
                scheduledDate = if (label.startsWith("Tomorrow", ignoreCase = true)) "Tomorrow" else "Today",
                scheduledTime = label
            )
        }
    }

    fun updateDraftComfortPreference(preference: String) {
        _bookingDraft.update { it.copy(comfortPreference = preference) }
    }

    /**
     * The sheet is hidden before validation, so a refused draft only shows a snackbar and the
     * sheet has to be reopened.
     */
    fun submitInstantBookingSheet() {
        _showInstantBookingSheet.value = false
        confirmAndCreateBooking()
    }

    /**
     * Coming-soon services only show a snackbar, and the listening service without goToChooseBuddy
     * goes straight to openInstantBooking. Otherwise the draft gets the service, the first online
     * buddy and the GPS pickup, then either CHOOSE_BUDDY is pushed or openInstantBooking rewrites
     * those same fields.
     */
    fun selectServiceCategory(service: ServiceCategory, goToChooseBuddy: Boolean = false) {
        if (service.isComingSoon) {
            showSnackbar("Coming Soon: ${service.title} is launching soon! Currently, Listening & Talk Companion is live.")
            return
        }
        if (service.id == "listening" && !goToChooseBuddy) {
            openInstantBooking(service)
            return
        }

        // Auto-refresh online buddies on service selection
        refreshOnlineBuddies()

        // Pre-fill defaults from live settings
        val currentFix = _customerGpsFix.value
        // The placeholder "Acquiring" text is never copied into the draft; it becomes an empty
        // pickup instead.
        val autoAddress = currentFix.addressLine.takeIf { it.isNotBlank() && !it.contains("Acquiring", ignoreCase = true) } ?: ""

        _bookingDraft.update { draft ->
            val defaultBuddy = onlineBuddies.value.firstOrNull() ?: HeyBuddyCatalog.ON_DEMAND_DISPATCH_BUDDY
            draft.copy(
                selectedService = service,
                selectedBuddy = defaultBuddy,
                pickupAddress = autoAddress,
                pickupLat = currentFix.latitude,
                pickupLng = currentFix.longitude,
                notes = ""
            )
        }

        if (goToChooseBuddy) {
            navigateTo(CustomerScreen.CHOOSE_BUDDY)
        } else {
            openInstantBooking(service)
        }
    }

    fun setBuddyFilter(filter: BuddySortFilter) {
        _buddyFilter.value = filter
    }

    /**
     * Re-measures each online buddy against the current fix with the same rounding and ETA rules
     * as onlineBuddies. It keeps buddies that offer serviceId (an empty serviceIds list counts as
     * offering everything) and match the trimmed, lowercased query in name, tags or languages,
     * then sorts by _buddyFilter.
     */
    private fun getFilteredBuddiesForService(serviceId: String): List<BuddyProfile> {
        val targetLat = _customerGpsFix.value.latitude
        val targetLng = _customerGpsFix.value.longitude

        val currentQuery = _searchQuery.value.trim().lowercase(Locale.ROOT)

        val withCoords = onlineBuddies.value.map { buddy ->
            val km = if (targetLat == 0.0 || targetLng == 0.0 || buddy.latitude == 0.0 || buddy.longitude == 0.0) {
                buddy.distanceKm
            } else {
                GeoMath.haversineDistanceKm(targetLat, targetLng, buddy.latitude, buddy.longitude)
            }
            // Distances outside 0.1..50 km keep the buddy's existing distanceKm, e.g. a 72 km
            // result leaves the value already stored by onlineBuddies.
            val rounded = if (km in 0.1..50.0) ((km * 10).roundToInt() / 10.0) else buddy.distanceKm
            buddy.copy(
                distanceKm = rounded,
                etaMinutes = if (rounded > 0.0) (rounded * 3.8).roundToInt().coerceIn(2, 45) else buddy.etaMinutes
            )
        }

        val filteredByService = withCoords.filter { buddy ->
            val supportsService = buddy.serviceIds.contains(serviceId) || buddy.serviceIds.isEmpty()
            // An empty query matches every buddy; "hin" matches any buddy whose languages include
            // "Hindi".
            val matchesQuery = currentQuery.isEmpty() ||
                    buddy.name.lowercase(Locale.ROOT).contains(currentQuery) ||
                    buddy.tags.any { it.lowercase(Locale.ROOT).contains(currentQuery) } ||
                    buddy.languages.any { it.lowercase(Locale.ROOT).contains(currentQuery) }
            supportsService && matchesQuery
        }

        return when (_buddyFilter.value) {
            BuddySortFilter.NEARBY -> filteredByService.sortedWith(DistanceSortComparator())
            BuddySortFilter.RATINGS -> filteredByService.sortedWith(RatingDescendingComparator())
            BuddySortFilter.PRICE -> filteredByService.sortedWith(HourlyRateComparator())
        }
    }

    /**
     * Filters by the service held in the draft, so the list matches a chosen service only after
     * selectServiceCategory has stored it.
     */
    fun getFilteredBuddies(): List<BuddyProfile> {
        val selectedServiceId = _bookingDraft.value.selectedService.id
        return getFilteredBuddiesForService(selectedServiceId)
    }

    /**
     * Goes through openInstantBooking, so the rest of the draft is rebuilt and this buddy is kept
     * even when busy, until confirmation checks it.
     */
    fun selectBuddyForBooking(buddy: BuddyProfile) {
        openInstantBooking(_bookingDraft.value.selectedService, preferBuddy = buddy)
    }

    // --- Checkout drafting and submission ---

    fun updateDraftDate(date: String) {
        _bookingDraft.update { it.copy(scheduledDate = date) }
    }

    fun updateDraftTime(time: String) {
        _bookingDraft.update { it.copy(scheduledTime = time) }
    }

    /**
     * Example: 0 becomes 1 and 12 becomes 8.
     */
    fun updateDraftDuration(hours: Long) {
        _bookingDraft.update { it.copy(durationHours = hours.coerceIn(1, 8)) }
    }

    fun updateDraftPickupAddress(address: String) {
        _bookingDraft.update { it.copy(pickupAddress = address) }
    }

    fun updateDraftDropVenueAddress(venue: String) {
        _bookingDraft.update { it.copy(dropVenueAddress = venue) }
    }

    fun updateDraftPublicVenue(isPublic: Boolean) {
        _bookingDraft.update { it.copy(isPublicVenue = isPublic) }
    }

    fun updateDraftNotes(notes: String) {
        _bookingDraft.update { it.copy(notes = notes) }
    }

    fun updateDraftSafetyConsent(checked: Boolean) {
        _bookingDraft.update { it.copy(safetyConsentChecked = checked) }
    }

    /**
     * Validates a pickup, the safety consent and buddy availability, creates a Start Code, then
     * creates the booking in the repository and, on success, makes it active and opens
     * LIVE_TRACKING. The draft and fix are read once here, so edits made while the request runs do
     * not reach it.
     */
    fun confirmAndCreateBooking() {
        val draft = _bookingDraft.value
        val currentFix = _customerGpsFix.value

        // Auto-resolve pickup address from 3 layers of fallback:
        // 1. User typed pickupAddress text field
        // 2. Current global GPS Fix address (from updatePinnedLocationOnMap/search)
        // 3. Fallback coordinates description
        var effectivePickup = draft.pickupAddress.trim().takeIf { it.isNotBlank() }
            ?: currentFix.addressLine.takeIf { it.isNotBlank() && !it.contains("Acquiring", ignoreCase = true) }
            ?: if (currentFix.latitude != 0.0 || currentFix.longitude != 0.0) {
                // Example: a fix at 1.5, 2.25 gives "Public Spot (1.5000°N, 2.2500°E)". With only
                // the 0.0/0.0 placeholder the pickup stays empty and the request is refused.
                String.format(Locale.US, "Public Spot (%.4f°N, %.4f°E)", currentFix.latitude, currentFix.longitude)
            } else {
                ""
            }

        if (effectivePickup.isBlank()) {
            showSnackbar("Select a public meeting spot first.")
            return
        }
        if (!draft.safetyConsentChecked) {
            showSnackbar("Please accept the 100% Public Places & Safety Policy.")
            return
        }

        val currentBookings = bookingsState.value.let { state ->
            if (state is UiState.Success && state.data != null) state.data else emptyList()
        }
        val selectedBuddyId = draft.selectedBuddy.id
        // The dispatch buddy is never blocked; any other buddy on one of this user's bookings in
        // EN_ROUTE, ARRIVED or ONGOING is. Bookings still ACCEPTED or CONFIRMED do not block.
        if (selectedBuddyId != HeyBuddyCatalog.ON_DEMAND_DISPATCH_BUDDY.id &&
            currentBookings.any { it.buddyId == selectedBuddyId && it.status in listOf("EN_ROUTE", "ARRIVED", "ONGOING") }
        ) {
            showSnackbar("${draft.selectedBuddy.name} is already on an active session. Please select another Buddy.")
            return
        }

        // 1000 + nextInt(9000) yields 1000..9999, so the code always has the four digits
        // verifyOtpAndStartSession requires.
        val generatedOtp = (1000 + SecureRandom().nextInt(9000)).toString()

        // Set before launching and set false again once createBooking returns a result, success or
        // failure.
        _isBusy.value = true
        viewModelScope.launch {
            // Tags are added only for non-default values. Example: comfort "Quiet", beneficiary
            // "Myself" and notes "hi" give "[Comfort: Quiet] hi"; all defaults with empty notes
            // give "".
            val combinedNotes = buildString {
                if (draft.comfortPreference != "Any") append("[Comfort: ${draft.comfortPreference}] ")
                if (draft.beneficiaryName != "Myself") append("[For: ${draft.beneficiaryName}] ")
                append(draft.notes)
            }.trim()

            // Create the booking and wait for the assigned ID
            val result = repository.createBooking(
                serviceId = draft.selectedService.id,
                serviceName = draft.selectedService.title,
                buddyId = draft.selectedBuddy.id,
                buddyName = draft.selectedBuddy.name,
                buddyRating = draft.selectedBuddy.rating,
                hourlyRate = draft.selectedBuddy.hourlyRate,
                scheduledDate = draft.scheduledDate,
                scheduledTime = draft.scheduledTime,
                durationHours = draft.durationHours,
                effectivePickup,
                isPublicVenue = draft.isPublicVenue,
                notes = combinedNotes,
                otp = generatedOtp,
                pickupLat = if (draft.pickupLat != 0.0) draft.pickupLat else currentFix.latitude,
                pickupLng = if (draft.pickupLng != 0.0) draft.pickupLng else currentFix.longitude,
                comfortPreference = draft.comfortPreference
            )
            _isBusy.value = false

            // The returned id becomes the active booking, which restarts activeDispatchBooking and
            // messagesState and lets the init collector react to its statuses; the Start Code is
            // copied into _enteredOtp and route progress restarts at 0.
            if (result.isSuccess) {
                val docId = result.getOrNull()
                _activeBookingId.value = docId
                _enteredOtp.value = generatedOtp
                _buddyRouteProgress.value = 0f
                showSnackbar("Request sent! Your 4-digit Start Code is $generatedOtp")
                navigateTo(CustomerScreen.LIVE_TRACKING)
            } else {
                val err = result.exceptionOrNull()
                showSnackbar(err?.localizedMessage ?: "Could not create booking. Please check your connection.")
            }
        }
    }

    // --- Session / Bookings Operations ---

    fun getActiveBooking(): Booking? {
        // Prefers the live activeDispatchBooking value when its id matches, then the bookings
        // list, else null. Right after the id changes the stream may still hold the previous
        // booking, in which case the id check fails and the list is searched.
        val activeId = _activeBookingId.value ?: return null
        if (activeId.isBlank()) return null

        // Cross-reference with real-time observation flow first
        val dbBooking = activeDispatchBooking.value
        if (dbBooking != null && dbBooking.id == activeId) {
            return dbBooking
        }

        // Fallback to local list search
        val currentBookings = bookingsState.value.let { state ->
            if (state is UiState.Success && state.data != null) state.data else emptyList()
        }
        return currentBookings.find { it.id == activeId }
    }

    /**
     * Blank ids are ignored and the current selection stays.
     */
    fun selectActiveBookingId(bookingId: String) {
        if (bookingId.isNotBlank()) {
            _activeBookingId.value = bookingId
        }
    }

    /**
     * Loads the booking's code and elapsed time, then pushes the screen for its status. Example:
     * "en_route" is uppercased to EN_ROUTE and opens LIVE_TRACKING; an unlisted status such as
     * CANCELLED pushes MY_BOOKINGS.
     */
    fun openBookingFromList(booking: Booking) {
        _activeBookingId.value = booking.id
        _enteredOtp.value = booking.displayOtp
        _liveTimerSeconds.value = booking.elapsedSeconds

        val status = booking.status.uppercase(Locale.ROOT)
        when (status) {
            "IN_PROGRESS", "ONGOING" -> navigateTo(CustomerScreen.ONGOING_SERVICE)
            "PAID" -> navigateTo(CustomerScreen.RATE_BUDDY)
            "COMPLETED" -> navigateTo(CustomerScreen.PAYMENT)
            "ACCEPTED", "EN_ROUTE", "ARRIVED", "CONFIRMED" -> navigateTo(CustomerScreen.LIVE_TRACKING)
            else -> navigateTo(CustomerScreen.MY_BOOKINGS)
        }
    }

    /**
     * A service or buddy not found gives null, so openInstantBooking falls back to the default
     * service or the first free online buddy.
     */
    fun rebookService(booking: Booking) {
        openInstantBooking(
            HeyBuddyCatalog.services.firstOrNull { it.id == booking.serviceId },
            onlineBuddies.value.firstOrNull { it.id == booking.buddyId }
        )
    }

    fun updateEnteredOtp(otp: String) {
        // Non-digits are dropped and only the first four digits kept: "12a345" → "1234".
        val cleaned = otp.filter { it.isDigit() }.take(4)
        _enteredOtp.value = cleaned
    }

    fun verifyOtpAndStartSession() {
        val active = getActiveBooking()
        if (active == null) {
            showSnackbar("No active booking found.")
            return
        }

        // Both sides are trimmed; a stored code that is not exactly four characters can never be
        // matched.
        val expectedOtp = active.displayOtp.trim()
        val enteredOtp = _enteredOtp.value.trim()

        // Verification Gate: 4-digit OTP must exactly match HeyBuddy system Start Code
        val isVerified = expectedOtp.length == 4 && enteredOtp == expectedOtp

        // The status write, snackbar and navigation run in that order in one coroutine; the timer
        // resumes from the booking's elapsedSeconds rather than 0.
        if (isVerified) {
            _liveTimerSeconds.value = active.elapsedSeconds
            viewModelScope.launch {
                repository.updateBookingStatus(active.id, "ONGOING", _liveTimerSeconds.value)
                showSnackbar("Start Code verified! Session started.")
                navigateTo(CustomerScreen.ONGOING_SERVICE)
            }
        } else {
            showSnackbar("Start Code does not match. Please verify the 4-digit code shown on screen.")
        }
    }

    /**
     * Without an active booking it just opens PAYMENT; otherwise the booking is first written as
     * COMPLETED with the current timer value.
     */
    fun endOngoingService() {
        val active = getActiveBooking() ?: run {
            navigateTo(CustomerScreen.PAYMENT)
            return
        }
        viewModelScope.launch {
            repository.updateBookingStatus(active.id, "COMPLETED", _liveTimerSeconds.value)
            showSnackbar("Session completed! Review your transparent summary to pay.")
            navigateTo(CustomerScreen.PAYMENT)
        }
    }

    // Extends the running session by one hour: its duration, base fare and total follow the draft's
    // fare rule (hourly rate × hours, at most 8, plus the flat platform fee)
    fun addExtraCharges() {
        // Example: a 2 h booking at rate 200 becomes 3 h with base fare 600 and total 600 plus
        // platformFee; at 8 h the hours stay 8, so the same values are written again.
        val active = getActiveBooking() ?: return
        val hours = (active.durationHours + 1).coerceIn(1, 8)
        val baseFare = active.buddyHourlyRate * hours
        val total = baseFare + active.platformFee
        viewModelScope.launch {
            repository.extendBooking(active.id, hours, baseFare, total)
                .onSuccess { showSnackbar("Session extended to ${hours}h · total ₹$total") }
                .onFailure { showSnackbar("Could not extend the session: ${it.message}") }
        }
    }

    // --- Payments & Reviews ---

    fun selectPaymentMethod(method: String) {
        _selectedPaymentMethod.value = method
    }

    /**
     * The amount is the booking's totalAmount when positive, else the draft's totalFare. Only the
     * wallet is checked here: with no loaded profile the balance counts as 0, so a WALLET payment
     * is refused, and a balance of 300 against a total of 450 is refused too.
     */
    fun processPayment() {
        val active = getActiveBooking()
        val method = _selectedPaymentMethod.value
        val currentProfile = profileState.value.let { state ->
            if (state is UiState.Success && state.data != null) state.data else null
        }
        val totalAmount = active?.totalAmount?.takeIf { it > 0L } ?: _bookingDraft.value.totalFare

        if (method == "WALLET" && (currentProfile?.walletBalance ?: 0L) < totalAmount) {
            showSnackbar("Insufficient Wallet balance (₹${currentProfile?.walletBalance ?: 0}). Add money or select UPI.")
            return
        }

        _isBusy.value = true
        viewModelScope.launch {
            // The rest of the payment work is done by completePaymentSteps with the values
            // captured above.
            completePaymentSteps(active, method, currentProfile, totalAmount)
        }
    }

    fun setRatingStars(stars: Int) {
        _ratingStars.value = stars.coerceIn(1, 5)
    }

    /**
     * Tapping a selected tag removes it; a new tag is added only while fewer than six are
     * selected, so a seventh tap does nothing.
     */
    fun toggleReviewTag(tag: String) {
        _selectedReviewTags.update { current ->
            if (current.contains(tag)) {
                current - tag
            } else if (current.size < 6) {
                current + tag
            } else {
                current
            }
        }
    }

    fun updateReviewComment(comment: String) {
        _reviewComment.value = comment
    }

    /**
     * active may be null here; it is passed to SubmitBuddyReviewSteps unchanged.
     */
    fun submitBuddyReview() {
        val active = getActiveBooking()

        _isBusy.value = true
        viewModelScope.launch(block = SubmitBuddyReviewSteps(active, this))
    }

    /**
     * Clearing the active id stops the per-booking streams; tags and comment are emptied, the star
     * rating is kept, and the stack is reset to HOME.
     */
    fun skipReview() {
        _activeBookingId.value = null
        _selectedReviewTags.value = emptySet()
        _reviewComment.value = ""
        selectBottomTab(BottomNavTab.HOME)
    }

    // --- Live Tracking / Emergency Sheets & Safety ---

    fun cancelBooking(booking: Booking) {
        // The status write finishes before local state changes; the active id is cleared only if
        // it is this booking, and the stack is reset only from LIVE_TRACKING.
        viewModelScope.launch {
            repository.updateBookingStatus(booking.id, "CANCELLED")
            if (_activeBookingId.value == booking.id) {
                _activeBookingId.value = null
            }
            showSnackbar("Booking request cancelled.")
            if (currentScreen.value == CustomerScreen.LIVE_TRACKING) {
                selectBottomTab(BottomNavTab.HOME)
            }
        }
    }

    // Moves the active booking one dispatch step on, up to the buddy's arrival; the Start Code starts the session
    fun simulateServiceStatusProgression() {
        // Example: CONFIRMED → EN_ROUTE, EN_ROUTE → ARRIVED, ARRIVED → Start Code check with
        // whatever _enteredOtp holds; ONGOING, COMPLETED and other statuses do nothing.
        val active = getActiveBooking() ?: return
        val next = when (active.status.uppercase(Locale.ROOT)) {
            "CONFIRMED", "ACCEPTED" -> "EN_ROUTE"
            "EN_ROUTE" -> "ARRIVED"
            // At the meeting point the session starts with the Start Code, as the buddy enters it.
            "ARRIVED" -> return verifyOtpAndStartSession()
            else -> return
        }
        viewModelScope.launch {
            repository.updateBookingStatus(active.id, next)
        }
    }

    /**
     * Blank text after trimming and the lack of an active booking both drop the message without
     * feedback.
     */
    fun sendChatMessage(text: String) {
        val cleanText = text.trim()
        if (cleanText.isBlank()) return
        val active = getActiveBooking() ?: return

        val currentProfile = profileState.value.let { state ->
            if (state is UiState.Success && state.data != null) state.data else null
        }
        viewModelScope.launch {
            repository.sendMessage(
                bookingId = active.id,
                senderName = currentProfile?.displayName ?: initialDisplayName,
                isMine = true,
                text = cleanText
            )
        }
    }

    // Opens the chat of the buddy's booking (the active one first)
    fun openChat(buddyId: String) {
        val currentBookings = bookingsState.value.let { state ->
            if (state is UiState.Success && state.data != null) state.data else emptyList()
        }
        val booking = getActiveBooking()?.takeIf { it.buddyId == buddyId }
            ?: currentBookings.firstOrNull { it.buddyId == buddyId }
        // When this buddy has no booking the active id stays as it was, yet CHAT_HUB still opens.
        booking?.let { selectActiveBookingId(it.id) }
        navigateTo(CustomerScreen.CHAT_HUB)
    }

    /**
     * Reports against the active booking or the "general_safety" id, with CRITICAL severity when
     * halting and HIGH otherwise. Halting writes SOS_HALTED with the current timer and clears the
     * active booking only when a booking exists; the sheet closes and the snackbar and tab change
     * happen either way.
     */
    fun triggerSosAndIncident(category: String, description: String, haltSessionImmediately: Boolean) {
        val activeBooking = getActiveBooking()
        val bId = activeBooking?.id ?: "general_safety"
        val buddyName = activeBooking?.displayBuddyName ?: "Unassigned"

        viewModelScope.launch {
            repository.reportSafetyIncident(
                bookingId = bId,
                buddyName = buddyName,
                category = category,
                description = description,
                severity = if (haltSessionImmediately) "CRITICAL" else "HIGH"
            )

            if (haltSessionImmediately && activeBooking != null) {
                // Stop session & release Buddy
                repository.updateBookingStatus(activeBooking.id, "SOS_HALTED", _liveTimerSeconds.value)
                _activeBookingId.value = null
            }

            _showSosSheet.value = false
            if (haltSessionImmediately) {
                showSnackbar("112 SOS Alert logged & session halted safely.")
                selectBottomTab(BottomNavTab.BOOKINGS)
            } else {
                showSnackbar("Safety report logged with HeyBuddy 24×7 Trust Desk.")
            }
        }
    }

    /**
     * The new balance is based on the profile read at call time: a balance of 200 plus the default
     * 500 writes 700, and with no loaded profile just the amount is written.
     */
    fun topUpWallet(amount: Long = 500L) {
        val currentProfile = profileState.value.let { state ->
            if (state is UiState.Success && state.data != null) state.data else null
        }
        val currentBal = currentProfile?.walletBalance ?: 0L
        viewModelScope.launch {
            repository.updateProfilePreferences(walletBalance = currentBal + amount)
            showSnackbar("₹$amount added to your HeyBuddy Wallet.")
        }
    }

    fun updateEmergencyContact(name: String, phone: String) {
        val cleanName = name.trim()
        val cleanPhone = phone.trim()
        // Only the name's blankness and the trimmed phone's length, at least 10 characters, are
        // checked; the characters themselves are not.
        if (cleanName.isBlank() || cleanPhone.length < 10) {
            showSnackbar("Enter a valid contact name and 10-digit mobile number.")
            return
        }
        viewModelScope.launch {
            repository.updateProfilePreferences(
                emergencyName = cleanName,
                emergencyPhone = cleanPhone
            )
            showSnackbar("Emergency contact saved.")
        }
    }

    /**
     * Replaces the whole fix, syncs the city label when one is given, removes a location-related
     * snackbar and may prefill the draft pickup.
     */
    fun updateHardwareGpsFix(fix: CustomerGpsFix) {
        _isLocationFetching.value = false
        val wasLiveActive = _customerGpsFix.value.isLiveHardwareFix
        _customerGpsFix.value = fix

        // Keep the city area default label synchronized with hardware coordinates
        if (fix.cityAreaLabel.isNotBlank()) {
            _selectedCity.value = fix.cityAreaLabel
        }

        // Clear any gentle location status warnings if tracking is successful
        if (_snackbarMessage.value?.contains("GPS", ignoreCase = true) == true) {
            // Matches are case-insensitive substrings, so any message containing "GPS" or
            // "location" is removed, whatever its cause.
            _snackbarMessage.value = null
        } else if (_snackbarMessage.value?.contains("location", ignoreCase = true) == true) {
            _snackbarMessage.value = null
        }

        // Auto-prefill drafted draft pickup address & coordinate fields with real-time GPS Fix results
        if ((!wasLiveActive || fix.isLiveHardwareFix || _bookingDraft.value.pickupAddress.isBlank()) &&
            fix.addressLine.isNotBlank() && !fix.addressLine.contains("Acquiring", ignoreCase = true)) {
            // Prefill needs a real address and one of: the previous fix was not a live hardware
            // fix, the new one is, or the draft pickup is blank. Example: a live fix followed by a
            // non-live one keeps a pickup the draft already has.
            _bookingDraft.update { draft ->
                draft.copy(
                    pickupAddress = fix.addressLine,
                    pickupLat = fix.latitude,
                    pickupLng = fix.longitude
                )
            }
            // Only a prefilled update triggers a new directory fetch.
            refreshOnlineBuddies()
        }
    }

    // Update pinned location info from map camera selections with curb snapping
    fun updatePinnedLocationOnMap(
        lat: Double,
        lng: Double,
        fullAddress: String,
        cityAreaLabel: String,
        shortPinTitle: String,
        curbOffsetMeters: Double = 0.0
    ) {
        // The 8-character geohash and H3-style cell are stored with the pin; unlike
        // updateHardwareGpsFix, this path always overwrites the draft pickup and always refetches
        // the directory.
        val gh = SpatialCellIndexer.encodeGeohash(lat, lng, 8)
        val h3 = SpatialCellIndexer.encodeH3StyleCell(lat, lng)

        _customerGpsFix.update { fix ->
            fix.copy(
                latitude = lat,
                longitude = lng,
                addressLine = fullAddress,
                cityAreaLabel = cityAreaLabel,
                shortPinTitle = shortPinTitle,
                geohashCell = gh,
                h3HexCellId = h3,
                curbOffsetMeters = curbOffsetMeters
            )
        }
        if (cityAreaLabel.isNotBlank()) {
            _selectedCity.value = cityAreaLabel
        }

        // Synchronize drafted booking pickup parameters in real-time
        _bookingDraft.update { draft ->
            draft.copy(
                pickupAddress = fullAddress,
                pickupLat = lat,
                pickupLng = lng
            )
        }
        refreshOnlineBuddies()
    }

    fun updateActiveRoadRoute(route: RoadRouteResult) {
        _activeRoadRoute.value = route
    }

    /**
     * The snackbar is set inside the update lambda, before the new set is stored.
     */
    fun toggleFavouritePlace(placeId: String) {
        _favouritePlaceIds.update { ids ->
            if (ids.contains(placeId)) {
                showSnackbar("Removed from Saved Spots")
                ids - placeId
            } else {
                showSnackbar("Saved to Public Spots")
                ids + placeId
            }
        }
    }

    // Beneficiary / Guest Booking Selection
    fun updateBeneficiary(name: String, phone: String) {
        // A blank name becomes "Myself", which confirmAndCreateBooking treats as no beneficiary
        // and adds no tag for.
        val cleanName = name.trim().ifBlank { "Myself" }
        val cleanPhone = phone.trim()
        _bookingDraft.update { draft ->
            draft.copy(
                beneficiaryName = cleanName,
                beneficiaryPhone = cleanPhone
            )
        }
        showSnackbar("Booking set for $cleanName")
    }

    /**
     * Asks the repository to reset the account, then clears local session, draft, review and
     * location state and returns to HOME whether that call succeeded or not; only the snackbar
     * text differs. onComplete runs last, on the view model scope's main dispatcher.
     */
    fun resetAccountToZeroData(
        context: Context,
        resetOnboarding: Boolean = true,
        onComplete: () -> Unit = {}
    ) {
        _isBusy.value = true
        viewModelScope.launch {
            val result = repository.resetUserAccountDataToZero(context, resetOnboarding)
            _isBusy.value = false

            // Clear local UI state synchronously
            _activeBookingId.value = null
            _favouritePlaceIds.value = emptySet()
            _enteredOtp.value = ""
            _liveTimerSeconds.value = 0L
            _buddyRouteProgress.value = 0f
            _activeRoadRoute.value = null
            _selectedReviewTags.value = emptySet()
            _reviewComment.value = ""
            _selectedCity.value = "Live Location"
            _bookingDraft.value = BookingDraftState()
            selectBottomTab(BottomNavTab.HOME)

            if (result.isSuccess) {
                showSnackbar("Account reset to fresh 0-data state.")
            } else {
                showSnackbar("Local state cleared. Reconnect to finish syncing cloud reset.")
            }
            onComplete()
        }
    }

    fun setShowReplayWalkthrough(show: Boolean) {
        _showReplayWalkthrough.value = show
    }

    fun setShowChatSheet(show: Boolean) {
        _showChatSheet.value = show
    }

    fun setShowCallSheet(show: Boolean) {
        _showCallSheet.value = show
    }

    fun setShowSosSheet(show: Boolean) {
        _showSosSheet.value = show
    }

    /**
     * Each opener below stores one fixed key string in _profilePanel and nothing else; opening one
     * replaces any panel already open.
     */
    fun openTrustedVault() {
        _profilePanel.value = "TRUSTED_VAULT"
    }

    fun openNotificationCenter() {
        _profilePanel.value = "NOTIFICATION_CENTER"
    }

    fun openDataSafetyPanels() {
        _profilePanel.value = "DATA_SAFETY"
    }

    fun addSecondaryBuddy() {
        _profilePanel.value = "SECONDARY_BUDDY"
    }

    fun openEditProfile() {
        _profilePanel.value = "EDIT_PROFILE"
    }

    fun closeProfilePanel() {
        _profilePanel.value = null
    }

    /**
     * Overwrites any message still showing.
     */
    fun showSnackbar(message: String) {
        _snackbarMessage.value = message
    }

    fun clearSnackbar() {
        _snackbarMessage.value = null
    }

    /**
     * viewModelScope is cancelled when the view model is cleared, which ends the ticker loop and
     * every job launched in it.
     */
    override fun onCleared() {
        super.onCleared()
        timerJob?.cancel()
    }
}
