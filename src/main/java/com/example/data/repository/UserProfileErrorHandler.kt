/*
 * Reports a profile stream failure only for the signed-in user's own profile, preferring a
 * Firestore exception from the cause chain, and then rethrows the original error.
 */
package com.example.data.repository

import com.example.data.model.UserProfile
import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Dedicated handler for User Profile stream failures.
 */
class UserProfileErrorHandler(
    private val repository: HeyBuddyRepository,
    private val userId: String,
    private val path: String
) {
    suspend operator fun invoke(collector: FlowCollector<UserProfile?>, e: Throwable) {
        // Searches e and its causes, so Firestore errors wrapped in other exceptions are found.
        val firestoreEx = generateSequence(e) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
            
        // Plain cancellation with no Firestore cause is passed on without reporting.
        if (firestoreEx == null && e is CancellationException) {
            throw e
        }

        // Without a Firestore cause, e itself is reported, unless it is not an Exception.
        val reportable = firestoreEx ?: (e as? Exception)
        if (reportable != null) {
            // Only report errors for the profile of the signed-in user
            val currentUserId = repository.auth.currentUser?.uid
            if (currentUserId == userId) {
                handleFirestoreError(reportable, OperationType.GET, path)
            }
        }
        throw e
    }
}
