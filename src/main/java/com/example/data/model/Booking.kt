/*
 * Booking holds one booking record that Firestore reads and writes by field name. Every
 * constructor parameter has a default, so the class can be built with no arguments and then filled
 * from a stored document. The document's own ID goes into id, and createdAt and updatedAt are set
 * by the server when they are null at write time. The computed display properties choose, for each
 * shown value, the first non-blank field from a fixed order.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Fields stored in the document that have no matching property here are ignored when it is read,
 * so no error is raised.
 */
@IgnoreExtraProperties
data class Booking(
    @DocumentId val id: String = "",
    val userId: String = "",
    val customerUserId: String = "",
    val customerName: String = "",
    val customerPhoneMasked: String = "",
    val serviceId: String = "",
    val serviceName: String = "",
    val serviceTitle: String = "",
    val buddyId: String = "",
    val buddyName: String = "",
    val buddyRating: Double = 0.0,
    val buddyHourlyRate: Long = 149L,
    val partnerUserId: String = "",
    val partnerName: String = "",
    val partnerPhone: String = "",
    val partnerLatitude: Double = 0.0,
    val partnerLongitude: Double = 0.0,
    val partnerRating: Double = 0.0,
    val partnerAvatarUrl: String = "",
    val distanceKm: Double = 0.0,
    val etaMinutes: Long = 0L,
    val scheduledDate: String = "",
    val scheduledTime: String = "",
    val durationHours: Long = 1L,
    val pickupAddress: String = "",
    val pickupVenue: String = "",
    val pickupLat: Double = 0.0,
    val pickupLng: Double = 0.0,
    val pickupLatitude: Double = 0.0,
    val pickupLongitude: Double = 0.0,
    val isPublicVenue: Boolean = true,
    val comfortPreference: String = "Any",
    val notes: String = "",
    val status: String = "CONFIRMED",
    val verificationOtp: String = "",
    val startOtp: String = "",
    val baseFare: Long = 0L,
    val platformFee: Long = 0L,
    val totalAmount: Long = 0L,
    val grossAmountInr: Long = 0L,
    val buddyPayoutAmount: Long = 0L,
    val buddyPayoutInr: Long = 0L,
    val paymentMethod: String = "UPI",
    val paymentIdempotencyKey: String = "",
    val ratingStars: Long = 0L,
    val reviewTags: List<String> = emptyList(),
    val reviewComment: String = "",
    val elapsedSeconds: Long = 0L,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
) {
    // Display values that fall back to alternate fields when the primary one is blank
    val displayBuddyName: String get() = if (partnerName.isBlank()) (if (buddyName.isBlank()) "Matching Buddy..." else buddyName) else partnerName
    // Uses pickupAddress first, then pickupVenue, then fixed text. For example, a blank address
    // with the venue "Central Park" gives "Central Park".
    val displayPickupAddress: String get() = if (pickupAddress.isBlank()) (if (pickupVenue.isBlank()) "Selected Public Spot" else pickupVenue) else pickupAddress
    // Uses verificationOtp first, then startOtp. If both are blank, the result is an empty string.
    val displayOtp: String get() = if (verificationOtp.isBlank()) (if (startOtp.isBlank()) "" else startOtp) else verificationOtp
    // Both branches give partnerLatitude's own value, and the longitude getter below works the
    // same way. No pickup coordinates are used.
    val displayBuddyLat: Double get() = if (partnerLatitude == 0.0) 0.0 else partnerLatitude
    val displayBuddyLng: Double get() = if (partnerLongitude == 0.0) 0.0 else partnerLongitude
}
