/*
 * Applies an incoming booking snapshot to the shared CustomerViewModel state. It first seeds the
 * entered OTP and the live timer, then acts on the status: it sets route progress, shows a
 * snackbar, or moves to the next screen. A null booking does nothing. Any status not listed
 * changes nothing beyond the seeding.
 */
package com.example.viewmodel

import com.example.data.model.Booking

internal class BookingUpdateHandler(private val viewModel: CustomerViewModel) {
    fun handle(booking: Booking?) {
        if (booking != null) {
            // Fills the OTP field only while it is still blank, so a code already held by the user
            // is never overwritten.
            if (booking.displayOtp.isNotBlank() && viewModel._enteredOtp.value.isBlank()) {
                viewModel._enteredOtp.value = booking.displayOtp
            }
            // Takes the elapsed time from the booking only while the local count is still zero,
            // e.g. 95 seconds replaces 0 but not 12.
            if (booking.elapsedSeconds > 0 && viewModel._liveTimerSeconds.value == 0L) {
                viewModel._liveTimerSeconds.value = booking.elapsedSeconds
            }

            when (booking.status) {
                "ACCEPTED", "EN_ROUTE" -> {
                    // Raises progress to a quarter only from zero, so later progress is kept; the
                    // snackbar below still runs on every call with these statuses.
                    if (viewModel._buddyRouteProgress.value == 0f) {
                        viewModel._buddyRouteProgress.value = 0.25f
                    }
                    // Uses displayBuddyName when partnerName is blank.
                    viewModel.showSnackbar("${booking.partnerName.ifBlank { booking.displayBuddyName }} accepted your request! Live route tracking active.")
                }
                "ARRIVED" -> {
                    viewModel._buddyRouteProgress.value = 1.0f
                    viewModel.showSnackbar("${booking.partnerName.ifBlank { booking.displayBuddyName }} has arrived! Share Start Code ${booking.displayOtp} in person.")
                }
                "IN_PROGRESS", "ONGOING" -> {
                    // Navigates only from the expected previous screen, so repeated updates after
                    // the move do not navigate again.
                    if (viewModel.currentScreen.value == CustomerScreen.LIVE_TRACKING) {
                        viewModel.navigateTo(CustomerScreen.ONGOING_SERVICE)
                    }
                }
                "COMPLETED" -> {
                    if (viewModel.currentScreen.value in listOf(CustomerScreen.LIVE_TRACKING, CustomerScreen.ONGOING_SERVICE)) {
                        viewModel.navigateTo(CustomerScreen.PAYMENT)
                    }
                }
            }
        }
    }
}
