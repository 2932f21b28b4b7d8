package com.example.data.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

class HeyBuddyRepository(
    private val db: FirebaseFirestore
) {
    @Volatile private var isOfflineCacheOnly = false

    /** Wipe all documents in a subcollection. Optionally clean up `dispatch_bookings` by document ID. */
    private suspend fun wipeSubcollection(ref: DocumentReference, sub: String, deleteDispatchBookings: Boolean = false) {
        // Server read with a short timeout, falling back to the local cache; cache only when offline.
        val snap = if (!isOfflineCacheOnly || isLocalEmulatorHost()) {
            // A server error or a read taking over 1.5 s yields null here, so either one falls
            // through to the cache read.
            withTimeoutOrNull(1_500) { runCatching { ref.collection(sub).get().await() }.getOrNull() }
                ?: runCatching { ref.collection(sub).get(Source.CACHE).await() }.getOrNull()
        } else runCatching { ref.collection(sub).get(Source.CACHE).await() }.getOrNull()
        // If every read failed, snap is null and nothing is deleted.
        snap?.documents?.forEach { doc ->
            runCatching { awaitFirestoreWrite(doc.reference.delete()) }
            if (deleteDispatchBookings) {
                runCatching { awaitFirestoreWrite(db.collection("dispatch_bookings").document(doc.id).delete()) }
            }
        }
    }

}
