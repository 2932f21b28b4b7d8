package com.example.data.repository

import com.example.data.model.UserProfile
import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

class HeyBuddyRepository {
    private val db = FirebaseFirestore.getInstance()
    @Volatile private var isOfflineCacheOnly = false

    // Loads the signed-in user's profile, creating a default one when none exists yet.
    suspend fun ensureUserProfile(
        displayName: String,
        email: String,
        defaultCity: String
    ): Result<UserProfile> = runCatching {
        ensureNetworkOrOfflineCacheMode()
        val userId = requireUserId()
        val docRef = db.collection("users").document(userId)
        try {
            // Falls back to the local cache when the remote read is skipped, times out or fails.
            val snapshot = if (!isOfflineCacheOnly || isLocalEmulatorHost()) {
                // The remote read is capped at 900 ms; a timeout yields null and falls through to
                // the cache read.
                withTimeoutOrNull(900L) { docRef.get().await() }
            } else {
                null
            } ?: runCatching { docRef.get(Source.CACHE).await() }.getOrNull()
            if (snapshot != null && snapshot.exists()) {
                // ESTIMATE lets pending server timestamps map to local estimates instead of null.
                snapshot.toObject(UserProfile::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                    ?: UserProfile(userId = userId, id = userId, displayName = displayName, email = email, city = defaultCity)
            } else {
                // "  " becomes "HeyBuddy Member"; longer names keep only 100 chars.
                val safeDisplayName = displayName.trim().ifBlank { "HeyBuddy Member" }.take(100)
                val profileData = mutableMapOf<String, Any>(
                    "userId" to userId,
                    "displayName" to safeDisplayName,
                    "city" to defaultCity.take(120),
                    "walletBalance" to 0L,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                // A blank email is left out of the stored document, though the returned profile
                // still carries it.
                if (email.isNotBlank()) {
                    profileData["email"] = email.take(150)
                }
                awaitFirestoreWrite(docRef.set(profileData))
                
                UserProfile(
                    userId = userId,
                    id = userId,
                    displayName = safeDisplayName,
                    email = email,
                    city = defaultCity,
                    walletBalance = 0L
                )
            }
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown before error handling so a cancelled caller is
            // not reported as a Firestore failure.
            if (e is CancellationException) throw e
            handleFirestoreError(e, OperationType.WRITE, docRef.path)
            throw e
        }
    }

}
