package com.example.data.repository

import com.example.data.model.Booking
import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await
import kotlin.coroutines.cancellation.CancellationException

class HeyBuddyRepository(private val db: FirebaseFirestore) {
    /**
     * Volatile so a mode change made on another thread is seen by the next read.
     */
    @Volatile
    private var isOfflineCacheOnly: Boolean = false

    /**
     * The value is null when the document does not exist, since toObject returns null for a
     * missing snapshot.
     */
    suspend fun getBookingById(targetUserId: String, bookingId: String): Result<Booking?> {
        return try {
            ensureNetworkOrOfflineCacheMode()
            val docRef = db.collection("users").document(targetUserId).collection("bookings").document(bookingId)
            val booking = try {
                // Read from the local cache only when offline-cache mode is on and we are not talking to the emulator.
                val snap = if (isOfflineCacheOnly && !isLocalEmulatorHost()) {
                    docRef.get(Source.CACHE).await()
                } else {
                    docRef.get().await()
                }
                // ESTIMATE gives pending server timestamps the local estimated time instead of
                // null.
                snap.toObject(Booking::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The error is reported with the document path, then rethrown so the outer catch
                // returns it as a failure.
                handleFirestoreError(e, OperationType.GET, docRef.path)
                throw e
            }
            Result.success(booking)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }
}
