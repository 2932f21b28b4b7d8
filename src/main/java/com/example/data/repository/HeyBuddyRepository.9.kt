package com.example.data.repository

import com.example.data.remote.HeyBuddyCloudBridge
import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.coroutines.cancellation.CancellationException

class HeyBuddyRepository {
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    suspend fun submitReview(
        bookingId: String,
        ratingStars: Int,
        reviewTags: List<String>,
        reviewComment: String,
    ): Result<Unit> = runCatching {
        ensureNetworkOrOfflineCacheMode()
        val uid = requireUserId()
        val userRef = db.collection("users").document(uid).collection("bookings").document(bookingId)

        val safeTags = reviewTags.take(6).map { it.take(40) }
        // Rating is clamped to 1–5, so 0 becomes 1 and 9 becomes 5.
        val reviewPayload = mutableMapOf<String, Any>(
            "status" to "REVIEWED",
            "ratingStars" to ratingStars.coerceIn(1, 5).toLong(),
            "reviewTags" to safeTags,
            "updatedAt" to FieldValue.serverTimestamp()
        )

        // A blank comment is left out, so any stored comment stays unchanged.
        if (reviewComment.isNotBlank()) {
            reviewPayload["reviewComment"] = reviewComment.trim().take(500)
        }

        try {
            // Only this write decides the result. Firestore update fails if the booking document
            // does not exist.
            awaitFirestoreWrite(userRef.update(reviewPayload))
            // Best-effort mirror update; failures are ignored
            val dispatchRef = db.collection("dispatch_bookings").document(bookingId)
            runCatching { awaitFirestoreWrite(dispatchRef.update(reviewPayload)) }
            // Cloud status sync is also best-effort; its failure is ignored.
            runCatching { HeyBuddyCloudBridge.syncBookingStatusToCloud(bookingId, "REVIEWED") }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic handler so a cancelled coroutine is not
            // reported as a failed Firestore update.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, userRef.path)
            throw e
        }
        Unit
    }

}
