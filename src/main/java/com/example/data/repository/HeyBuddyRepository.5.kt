package com.example.data.repository

import com.example.data.remote.HeyBuddyCloudBridge
import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException

class HeyBuddyRepository(internal val db: FirebaseFirestore) {

    suspend fun createBooking(
        serviceId: String,
        serviceName: String,
        buddyId: String,
        buddyName: String,
        buddyRating: Double,
        buddyHourlyRate: Long,
        scheduledDate: String,
        scheduledTime: String,
        durationHours: Long,
        pickupAddress: String,
        isPublicVenue: Boolean,
        notes: String,
        verificationOtp: String,
        pickupLat: Double,
        pickupLng: Double,
        comfortPreference: String
    ): Result<String> {
        return runCatching {
            ensureNetworkOrOfflineCacheMode()
            val uid = requireUserId()
            val bookingsRef: CollectionReference = db.collection("users").document(uid).collection("bookings")
            val docRef: DocumentReference = bookingsRef.document()
            val clampedDurations = durationHours.coerceIn(1, 12)
            val baseFareInr = buddyHourlyRate * clampedDurations
            val commissionInr = 20L // ₹20 platform fee
            val payoutInr = (baseFareInr * 80L) / 100L // 80% buddy payout
            val grossTotalInr = baseFareInr + commissionInr

            val customerDisplayName = getAuth().currentUser?.displayName?.takeIf { it.isNotBlank() } ?: "Customer"

            // Booking payload
            val payload = mutableMapOf<String, Any>(
                "userId" to uid,
                "customerUserId" to uid,
                "customerName" to customerDisplayName,
                "customerPhoneMasked" to "",
                "customerRating" to 0.0,
                "serviceId" to serviceId.take(64),
                "serviceName" to serviceName.take(100),
                "serviceTitle" to serviceName.take(100),
                "bookingMode" to if (serviceId == "listening") "EMOTIONAL_COMPANION" else "HYPERLOCAL_ASSISTANCE",
                "buddyId" to buddyId.take(64),
                "buddyName" to buddyName.take(100),
                "buddyRating" to buddyRating.coerceIn(0.0, 5.0),
                "buddyHourlyRate" to buddyHourlyRate.coerceIn(50, 10000),
                "hourlyRateInr" to buddyHourlyRate.coerceIn(50, 10000),
                "scheduledDate" to scheduledDate.take(60),
                "scheduledTime" to scheduledTime.take(40),
                "durationHours" to clampedDurations,
                "pickupAddress" to pickupAddress.take(250),
                "pickupVenue" to pickupAddress.take(250),
                "pickupLat" to pickupLat,
                "pickupLng" to pickupLng,
                "pickupLatitude" to pickupLat,
                "pickupLongitude" to pickupLng,
                "partnerLatitude" to 0.0,
                "partnerLongitude" to 0.0,
                "isPublicVenue" to isPublicVenue,
                "comfortPreference" to comfortPreference.take(32),
                "status" to "CONFIRMED", // New bookings start as confirmed
                "verificationOtp" to verificationOtp.take(4).padStart(4, '4'),
                "startOtp" to verificationOtp.take(4).padStart(4, '4'),
                "baseFare" to baseFareInr,
                "platformFee" to commissionInr,
                "platformCommissionInr" to commissionInr,
                "totalAmount" to grossTotalInr,
                "grossAmountInr" to grossTotalInr,
                "buddyPayoutAmount" to payoutInr,
                "buddyPayoutInr" to payoutInr,
                "elapsedSeconds" to 0L,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            if (notes.isNotBlank()) {
                payload["notes"] = notes.trim().take(500)
            }

            try {
                awaitFirestoreWrite(docRef.set(payload))

                // Mirror the booking into the shared dispatch collection; failures are ignored
                val globalBookingRef = db.collection("dispatch_bookings").document(docRef.id)
                runCatching { awaitFirestoreWrite(globalBookingRef.set(payload)) }

                // Also sync the booking to the cloud; failures are ignored
                runCatching {
                    HeyBuddyCloudBridge.syncBookingToCloud(
                        bookingId = docRef.id,
                        customerUid = uid,
                        customerName = getAuth().currentUser?.displayName ?: "Customer",
                        serviceName = serviceName,
                        pickupAddress = pickupAddress,
                        pickupLat = pickupLat,
                        pickupLng = pickupLng,
                        buddyHourlyRate = buddyHourlyRate,
                        durationHours = durationHours.coerceIn(1, 8),
                        partnerPin = verificationOtp
                    )
                }
                docRef.id
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.CREATE, docRef.path)
                throw e
            }
        }
    }
}
