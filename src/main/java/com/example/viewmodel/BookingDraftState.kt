/*
 * Holds an immutable booking draft whose defaults describe an immediate one-hour request, and
 * derives every fare from the chosen buddy's hourly rate and the duration.
 */
package com.example.viewmodel

import com.example.data.model.BuddyProfile
import com.example.data.model.HeyBuddyCatalog
import com.example.data.model.ServiceCategory

/**
 * Coordinates default to 0.0 and addresses to empty until they are set.
 */
data class BookingDraftState(
    val selectedService: ServiceCategory = HeyBuddyCatalog.services.first(),
    val selectedBuddy: BuddyProfile = HeyBuddyCatalog.ON_DEMAND_DISPATCH_BUDDY,
    val scheduledDate: String = "Today",
    val scheduledTime: String = "Right Now",
    val isScheduledLater: Boolean = false,
    val durationHours: Long = 1,
    val comfortPreference: String = "Any",
    val pickupAddress: String = "",
    val dropVenueAddress: String = "",
    val pickupLat: Double = 0.0,
    val pickupLng: Double = 0.0,
    val dropLat: Double = 0.0,
    val dropLng: Double = 0.0,
    val beneficiaryName: String = "Myself",
    val beneficiaryPhone: String = "",
    val isPublicVenue: Boolean = true,
    val notes: String = "",
    val safetyConsentChecked: Boolean = true
) {
    val estimatedBaseFare: Long get() = selectedBuddy.hourlyRate * durationHours
    val platformFee: Long get() = 20
    /**
     * Adds the flat fee of 20 to the base, so a rate of 150 for 3 hours gives 450 + 20 = 470.
     */
    val totalFare: Long get() = estimatedBaseFare + platformFee
    /**
     * Integer division truncates, so a base of 151 yields 120, not 120.8.
     */
    val buddyNetShare: Long get() = (estimatedBaseFare * 80) / 100 // Buddy keeps 80% of the base fare
}
