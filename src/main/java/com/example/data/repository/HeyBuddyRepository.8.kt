package com.example.data.repository

import com.example.data.remote.HeyBuddyCloudBridge
import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.coroutines.cancellation.CancellationException

// Payment completion flow: marks a booking as paid in Firestore and syncs the status
// to the cloud bridge. Members used here and declared elsewhere in the class:
//   private suspend fun ensureNetworkOrOfflineCacheMode()
//   private suspend fun awaitFirestoreWrite(task: Task<Void>)
//   private fun requireUserId(): String
class HeyBuddyRepository {

    private val db = FirebaseFirestore.getInstance()

    /**
     * Marks a booking as paid and syncs its status to the cloud.
     */
    suspend fun completePayment(
        bookingId: String,
        paymentMethod: String,
        idempotencyKey: String
    ): Result<Unit> {
        return try {
            ensureNetworkOrOfflineCacheMode()
            val userId = requireUserId()
            val bookingRef = db.collection("users").document(userId).collection("bookings").document(bookingId)
            val payloadUpdate = mapOf(
                "status" to "PAID",
                "paymentMethod" to paymentMethod.take(40),
                "paymentIdempotencyKey" to idempotencyKey.take(128),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            try {
                awaitFirestoreWrite(bookingRef.update(payloadUpdate))

                val dispatchRef = db.collection("dispatch_bookings").document(bookingId)
                // The dispatch mirror and the cloud sync are best effort; their failures are ignored
                runCatching { awaitFirestoreWrite(dispatchRef.update(payloadUpdate)) }
                runCatching { HeyBuddyCloudBridge.syncBookingStatusToCloud(bookingId, "PAID") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.UPDATE, bookingRef.path)
                throw e
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

}
