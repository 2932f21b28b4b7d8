/*
 * Finishes a payment, charging the wallet if chosen, then clears the busy flag, confirms and moves
 * to rating.
 */
package com.example.viewmodel

import com.example.data.model.Booking
import com.example.data.model.UserProfile

internal suspend fun CustomerViewModel.completePaymentSteps(
    booking: Booking?,
    method: String,
    profile: UserProfile?,
    total: Long,
) {
    if (booking != null) {
        repository.completePayment(booking.id, method, "pay_${booking.id}_${method.lowercase()}")
        if (method == "WALLET" && profile != null) {
            // Clamped at zero: balance 100 with total 150 stores 0.
            repository.updateProfilePreferences(walletBalance = (profile.walletBalance - total).coerceAtLeast(0L))
        }
    }
    // Runs even when booking is null.
    _isBusy.value = false
    showSnackbar("Payment of ₹$total confirmed via $method.")
    navigateTo(CustomerScreen.RATE_BUDDY)
}
