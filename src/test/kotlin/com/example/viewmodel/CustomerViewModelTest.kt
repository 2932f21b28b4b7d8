/*
 * Exercises the customer view model through whole user journeys against a Firestore database
 * chosen by the app's database id resource, with the network endpoints pointed at a local port
 * that does not answer. Setup signs in anonymously, keeps the streams the screens observe
 * collected, sets a GPS fix on MG Road and waits until the profile shows a zero wallet. Most tests
 * book through bookNow or bookAndComplete, then drive start code entry, status steps, payment,
 * review, SOS, chat and wallet actions, waiting on screens or stream values because writes and the
 * cloud sync finish off the main thread. The read helpers give empty or null until a stream has
 * succeeded.
 */
package com.example.viewmodel

import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.example.R
import com.example.data.model.Booking
import com.example.data.repository.HeyBuddyRepository
import com.example.location.CustomerGpsFix
import com.example.location.SpatialCellIndexer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view model's jobs, built as createCustomerViewModel builds it, on the Firebase stand-in. */
@RunWith(RobolectricTestRunner::class)
class CustomerViewModelTest {
    private lateinit var vm: CustomerViewModel
    /**
     * Kept so a test can build a second view model over the same database.
     */
    private lateinit var repository: HeyBuddyRepository

    @Before
    fun setUp() {
        // The partners list and the cloud bridge point at this machine, where nothing answers
        System.setProperty("HEYBUDDY_ONLINE_PARTNERS_URL", "http://127.0.0.1:9/partners")
        System.setProperty("HEYBUDDY_API_BASE_URL", "http://127.0.0.1:9")
        // The anonymous user's uid is passed to the view model; the reopened view model later
        // reads the same user back from FirebaseAuth.
        val user = FirebaseAuth.getInstance().signInAnonymously().result.user!!
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The database is named by the app's own firestore_database_id string resource.
        repository = HeyBuddyRepository(FirebaseFirestore.getInstance(app.getString(R.string.firestore_database_id)))
        vm = CustomerViewModel(repository, user.uid, "Test Member", "member@example.com")
        // The screens keep these streams collected
        listOf(vm.profileState, vm.bookingsState, vm.messagesState, vm.incidentsState, vm.activeDispatchBooking)
            .forEach { flow -> vm.viewModelScope.launch { flow.collect {} } }
        // Bookings take this address line as their pickup, as the instant booking test checks.
        vm.updateHardwareGpsFix(CustomerGpsFix(12.9716, 77.5946, addressLine = "MG Road, Bengaluru", cityAreaLabel = "Bengaluru", isLiveHardwareFix = true))
        // A zero balance shows the profile has loaded; the top-up and payment tests start from it.
        waitFor { wallet() == 0L }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The cloud sync after each write runs off the main thread: wait until the job has gone on, and
    // a little longer, as the dispatch listener may switch screens before the job has finished
    private fun waitFor(done: () -> Boolean) {
        // Up to 1000 rounds of 20 ms, about 20 seconds; on success five more idle rounds, about
        // 100 ms, run before waitFor returns Unit.
        repeat(1000) {
            idle()
            if (done()) return repeat(5) { Thread.sleep(20); idle() }
            Thread.sleep(20)
        }
        // The failure names the screen and the snackbar text at the time out.
        throw AssertionError("condition not reached on ${vm.currentScreen.value}: ${vm.snackbarMessage.value}")
    }

    private fun waitForScreen(screen: CustomerScreen) = waitFor { vm.currentScreen.value == screen }

    /**
     * Empty until the bookings stream has succeeded.
     */
    private fun bookings(): List<Booking> = (vm.bookingsState.value as? UiState.Success)?.data.orEmpty()
    /**
     * Throws NoSuchElementException while the active id is not yet in the list, which is why
     * bookNow waits for it first.
     */
    private fun active(): Booking = bookings().first { it.id == vm.activeBookingId.value }
    /**
     * Null until the profile stream has succeeded.
     */
    private fun wallet(): Long? = (vm.profileState.value as? UiState.Success)?.data?.walletBalance

    /**
     * Returns only once both the tracking screen and the stored booking are visible, so active()
     * can find it.
     */
    private fun bookNow(): Booking {
        vm.openInstantBooking()
        vm.submitInstantBookingSheet()
        waitForScreen(CustomerScreen.LIVE_TRACKING)
        waitFor { bookings().any { it.id == vm.activeBookingId.value } }
        return active()
    }

    /**
     * The start code is already filled in after booking, as the instant booking test asserts, so
     * verifying starts the session without typing it.
     */
    private fun bookAndComplete(): Booking {
        bookNow()
        vm.verifyOtpAndStartSession()
        waitForScreen(CustomerScreen.ONGOING_SERVICE)
        vm.endOngoingService()
        waitForScreen(CustomerScreen.PAYMENT)
        return active()
    }

    @Test
    fun navigationAndBackStack() {
        vm.navigateTo(CustomerScreen.SELECT_SERVICE)
        vm.navigateTo(CustomerScreen.CHOOSE_BUDDY)
        // Navigating to the current screen again is expected not to stack it: one back step
        // reaches SELECT_SERVICE.
        vm.navigateTo(CustomerScreen.CHOOSE_BUDDY)
        idle()
        assertEquals(CustomerScreen.CHOOSE_BUDDY, vm.currentScreen.value)
        assertTrue(vm.navigateBack())
        idle()
        assertEquals(CustomerScreen.SELECT_SERVICE, vm.currentScreen.value)
        // Switching tab shows that tab's root, MY_BOOKINGS.
        vm.selectBottomTab(BottomNavTab.BOOKINGS)
        idle()
        assertEquals(CustomerScreen.MY_BOOKINGS, vm.currentScreen.value)
        // Back from another tab's root goes home, and home's root has nothing left to pop
        assertTrue(vm.navigateBack())
        idle()
        assertEquals(CustomerScreen.HOME, vm.currentScreen.value)
        assertEquals(BottomNavTab.HOME, vm.selectedTab.value)
        // At home's root with nothing to pop, navigateBack returns false.
        assertFalse(vm.navigateBack())
    }

    @Test
    fun instantBookingCreatesABookingAndOpensTracking() {
        vm.openInstantBooking()
        assertTrue(vm.showInstantBookingSheet.value)
        // Opened without startScheduled, the draft books for now.
        assertFalse(vm.bookingDraft.value.isScheduledLater)
        vm.submitInstantBookingSheet()
        waitForScreen(CustomerScreen.LIVE_TRACKING)
        waitFor { bookings().any { it.id == vm.activeBookingId.value } }
        val booking = active()
        assertFalse(vm.showInstantBookingSheet.value)
        // Instant bookings carry the time label Right Now and the GPS fix's address line as
        // pickup.
        assertEquals("Right Now", booking.scheduledTime)
        assertEquals("MG Road, Bengaluru", booking.pickupAddress)
        // The entered code is prefilled with the new booking's four-digit code.
        assertEquals(booking.displayOtp, vm.enteredOtp.value)
        assertTrue(vm.enteredOtp.value.matches(Regex("\\d{4}")))
    }

    @Test
    fun scheduledBookingKeepsItsSlot() {
        // startScheduled opens the sheet in schedule-later mode.
        vm.openInstantBooking(startScheduled = true)
        assertTrue(vm.bookingDraft.value.isScheduledLater)
        vm.updateDraftScheduleMode(true, "Tomorrow 10:00 AM")
        vm.submitInstantBookingSheet()
        waitForScreen(CustomerScreen.LIVE_TRACKING)
        waitFor { bookings().any { it.id == vm.activeBookingId.value } }
        val booking = active()
        // The slot text is expected to give the date label Tomorrow and the full time label.
        assertEquals("Tomorrow", booking.scheduledDate)
        assertEquals("Tomorrow 10:00 AM", booking.scheduledTime)
    }

    @Test
    fun startCodeStartsTheSessionOnlyWhenItMatches() {
        val booking = bookNow()
        // Picks a code sure to differ: 4321 when the booking's code is 1234, otherwise 1234.
        vm.updateEnteredOtp(if (booking.displayOtp == "1234") "4321" else "1234")
        vm.verifyOtpAndStartSession()
        idle()
        // A wrong code leaves the booking CONFIRMED and only shows a snackbar.
        assertEquals("CONFIRMED", active().status)
        assertTrue(vm.snackbarMessage.value!!.contains("does not match"))
        vm.updateEnteredOtp(booking.displayOtp)
        vm.verifyOtpAndStartSession()
        waitForScreen(CustomerScreen.ONGOING_SERVICE)
        assertEquals("ONGOING", active().status)
        assertEquals(CustomerScreen.ONGOING_SERVICE, vm.currentScreen.value)
    }

    @Test
    fun statusStepsGoEnRouteThenArrivedThenStartWithTheStartCode() {
        bookNow()
        // Each step advances one status from CONFIRMED and waits for the stored booking to show
        // it: EN_ROUTE, then ARRIVED.
        listOf("EN_ROUTE", "ARRIVED").forEach { status ->
            vm.simulateServiceStatusProgression()
            waitFor { active().status == status }
        }
        // The third step starts the session as a matching code would, moving to ONGOING_SERVICE.
        vm.simulateServiceStatusProgression()
        waitForScreen(CustomerScreen.ONGOING_SERVICE)
        assertEquals("ONGOING", active().status)
    }

    @Test
    fun extraChargesAddAnHourToTheRunningBookingAtItsRate() {
        val booking = bookNow()
        // Adds one hour at the booking's rate, e.g. a 2 h booking at 250 becomes 3 h with base 750
        // and total 750 plus the unchanged platform fee.
        vm.addExtraCharges()
        waitFor { vm.getActiveBooking()?.durationHours == booking.durationHours + 1 }
        val extended = vm.getActiveBooking()!!
        assertEquals(booking.buddyHourlyRate * extended.durationHours, extended.baseFare)
        assertEquals(extended.baseFare + booking.platformFee, extended.totalAmount)
        assertEquals("Session extended to ${extended.durationHours}h · total ₹${extended.totalAmount}", vm.snackbarMessage.value)
        // getActiveBooking may update before the list, so this last wait checks the new total was
        // also stored.
        waitFor { active().totalAmount == extended.totalAmount }
    }

    @Test
    fun endingTheSessionAsksForPayment() {
        // bookAndComplete ends on PAYMENT with the booking COMPLETED.
        val done = bookAndComplete()
        assertEquals("COMPLETED", done.status)
        assertEquals(CustomerScreen.PAYMENT, vm.currentScreen.value)
        // Opened again, the app doesn't take the finished booking for a running one
        val reopened = CustomerViewModel(repository, FirebaseAuth.getInstance().currentUser!!.uid, "Test Member", "member@example.com")
        // Only the bookings stream is collected on the second view model, and it must not take the
        // COMPLETED booking as the active one.
        reopened.viewModelScope.launch { reopened.bookingsState.collect {} }
        waitFor { (reopened.bookingsState.value as? UiState.Success)?.data.orEmpty().any { it.id == done.id } }
        assertNull(reopened.activeBookingId.value)
    }

    @Test
    fun walletPaymentNeedsEnoughBalanceAndDeductsTheTotal() {
        val booking = bookAndComplete()
        // With the wallet at zero, paying by wallet is refused and the booking stays COMPLETED.
        vm.selectPaymentMethod("WALLET")
        vm.processPayment()
        idle()
        assertTrue(vm.snackbarMessage.value!!.startsWith("Insufficient Wallet balance"))
        assertEquals("COMPLETED", active().status)
        vm.topUpWallet(5_000L)
        waitFor { wallet() == 5_000L }
        vm.processPayment()
        waitForScreen(CustomerScreen.RATE_BUDDY)
        assertEquals("PAID", active().status)
        assertEquals("WALLET", active().paymentMethod)
        // The deduction equals the booking's total, e.g. 5000 − 920 = 4080 for a 920 total.
        waitFor { wallet() == 5_000L - booking.totalAmount }
    }

    @Test
    fun upiPaymentLeavesTheWalletAlone() {
        bookAndComplete()
        vm.selectPaymentMethod("UPI")
        vm.processPayment()
        waitForScreen(CustomerScreen.RATE_BUDDY)
        assertEquals("PAID", active().status)
        assertEquals("UPI", active().paymentMethod)
        // UPI leaves the balance at its starting zero.
        assertEquals(0L, wallet())
    }

    @Test
    fun reviewIsStoredAndTheBookingStaysReviewed() {
        bookAndComplete()
        // No method is chosen here; payment is expected to succeed with the default one.
        vm.processPayment()
        waitForScreen(CustomerScreen.RATE_BUDDY)
        val id = vm.activeBookingId.value!!
        // Stars, one tag and a comment are set before submitting; the tag list must come back
        // exactly as toggled.
        vm.setRatingStars(4)
        vm.toggleReviewTag("Punctual")
        vm.updateReviewComment("Lovely chat")
        vm.submitBuddyReview()
        waitForScreen(CustomerScreen.MY_BOOKINGS)
        val reviewed = bookings().first { it.id == id }
        assertEquals("REVIEWED", reviewed.status)
        assertEquals(4L, reviewed.ratingStars)
        assertEquals(listOf("Punctual"), reviewed.reviewTags)
        // The reviewed booking is no longer the active one.
        assertNull(vm.activeBookingId.value)
        // Opening it from My bookings no longer asks for payment again
        vm.openBookingFromList(reviewed)
        // Opening a REVIEWED booking from the list stays on MY_BOOKINGS.
        idle()
        assertEquals(CustomerScreen.MY_BOOKINGS, vm.currentScreen.value)
    }

    @Test
    fun cancellingFromTrackingGoesHome() {
        val booking = bookNow()
        // Cancelling from tracking returns to HOME and stores the booking as CANCELLED.
        vm.cancelBooking(booking)
        waitForScreen(CustomerScreen.HOME)
        assertEquals("CANCELLED", bookings().first { it.id == booking.id }.status)
    }

    @Test
    fun chatMessagesOfTheActiveBooking() {
        bookNow()
        vm.sendChatMessage("  Reaching in 5  ")
        vm.sendChatMessage("   ")
        // Surrounding spaces are expected to be trimmed and the all-blank message dropped, leaving
        // one message sent by the customer.
        waitFor { vm.messagesState.value.isNotEmpty() }
        val messages = vm.messagesState.value
        assertEquals(listOf("Reaching in 5"), messages.map { it.text })
        assertTrue(messages.single().isFromCustomer)
    }

    @Test
    fun sosWithoutHaltingOnlyReports() {
        val booking = bookNow()
        vm.setShowSosSheet(true)
        // false means report without halting: UNSAFE_FEELING is expected to give HIGH severity
        // while the booking stays active and CONFIRMED; the sheet closing signals the report was
        // handled.
        vm.triggerSosAndIncident("UNSAFE_FEELING", "Crowd too thin", false)
        waitFor { !vm.showSosSheet.value }
        assertEquals("HIGH", vm.incidentsState.value.single().severity)
        assertEquals(booking.id, vm.activeBookingId.value)
        assertEquals("CONFIRMED", active().status)
        assertFalse(vm.showSosSheet.value)
    }

    @Test
    fun sosWithHaltingStopsTheSession() {
        val booking = bookNow()
        // true halts: the incident is CRITICAL and tied to the booking, which becomes SOS_HALTED
        // and stops being active.
        vm.triggerSosAndIncident("SOS_EMERGENCY", "Help", true)
        waitFor { vm.activeBookingId.value == null }
        val incident = vm.incidentsState.value.single()
        assertEquals("CRITICAL", incident.severity)
        assertEquals(booking.id, incident.bookingId)
        assertEquals("SOS_HALTED", bookings().first { it.id == booking.id }.status)
    }

    @Test
    fun walletTopUpAddsToTheBalance() {
        vm.topUpWallet(500L)
        waitFor { wallet() == 500L }
        vm.topUpWallet(250L)
        // Top-ups add up: 500 + 250 = 750.
        waitFor { wallet() == 750L }
    }

    @Test
    fun emergencyContactNeedsANameAndTenDigits() {
        vm.updateEmergencyContact("Asha", "98765")
        // Five digits are rejected without a write, so the stored phone stays empty.
        idle()
        assertEquals("", (vm.profileState.value as UiState.Success).data!!.emergencyContactPhone)
        vm.updateEmergencyContact(" Asha ", "9876543210")
        // The snackbar marks the save; the name is stored trimmed and the ten digits as given.
        waitFor { vm.snackbarMessage.value == "Emergency contact saved." }
        val profile = (vm.profileState.value as UiState.Success).data!!
        assertEquals("Asha", profile.emergencyContactName)
        assertEquals("9876543210", profile.emergencyContactPhone)
    }

    @Test
    fun pinnedLocationMovesTheFixAndThePickup() {
        vm.updatePinnedLocationOnMap(19.076, 72.8777, "Gate 2, Marine Drive", "Mumbai", "Marine Drive", 6.5)
        // No wait is needed: the pin is expected to update the fix, the city and the draft at
        // once, with an 8-character geohash of the pinned point.
        val fix = vm.customerGpsFix.value
        assertEquals("Gate 2, Marine Drive", fix.addressLine)
        assertEquals(SpatialCellIndexer.encodeGeohash(19.076, 72.8777, 8), fix.geohashCell)
        assertEquals(6.5, fix.curbOffsetMeters, 0.0)
        assertEquals("Mumbai", vm.selectedCity.value)
        assertEquals("Gate 2, Marine Drive", vm.bookingDraft.value.pickupAddress)
        assertEquals(19.076, vm.bookingDraft.value.pickupLat, 0.0)
    }

    @Test
    fun accountResetClearsDataAndLocalState() {
        bookNow()
        vm.topUpWallet(500L)
        waitFor { wallet() == 500L }
        // Set by the reset's onComplete callback.
        var done = false
        vm.resetAccountToZeroData(ApplicationProvider.getApplicationContext(), onComplete = { done = true })
        // The reset counts as done only when the callback ran, the bookings list is empty and the
        // wallet is back to zero.
        waitFor { done && bookings().isEmpty() && wallet() == 0L }
        // Local state is cleared too: no active booking and back on HOME.
        assertNull(vm.activeBookingId.value)
        assertEquals(CustomerScreen.HOME, vm.currentScreen.value)
    }
}
