package com.example.data.repository

import com.example.data.remote.HeyBuddyCloudBridge
import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException

class HeyBuddyRepository(private val db: FirebaseFirestore) {

    // Writes the new status to the user's booking and the dispatch booking, then syncs it to the cloud.
    // Only the user's booking write must succeed; the dispatch write and the cloud sync are best effort.
    suspend fun updateBookingStatus(bookingId: String, newStatus: String, elapsedSeconds: Long?): Result<Unit> = try {
        ensureNetworkOrOfflineCacheMode()
        val uid = requireUserId(); val userRef = db.collection("users").document(uid).collection("bookings").document(bookingId)
        // Both documents get this same map, so their fields match. The timestamp is set by the
        // server.
        val up = mutableMapOf<String, Any>("status" to newStatus, "updatedAt" to FieldValue.serverTimestamp())
        // Clamped to one day: -5 becomes 0 and 90000 becomes 86400. When null, the stored value is
        // left unchanged.
        if (elapsedSeconds != null) up["elapsedSeconds"] = elapsedSeconds.coerceIn(0L, 86400L)
        try {
            awaitFirestoreWrite(userRef.update(up))
            // Reached only after the user's write succeeded, so the dispatch copy is never updated
            // on its own.
            val dispatchRef = db.collection("dispatch_bookings").document(bookingId)
            runCatching { awaitFirestoreWrite(dispatchRef.update(up)) }
            runCatching { HeyBuddyCloudBridge.syncBookingStatusToCloud(bookingId, newStatus) }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { handleFirestoreError(e, OperationType.UPDATE, userRef.path); throw e }
        Result.success(Unit)
    } catch (e: Throwable) { Result.failure(e) }

}
