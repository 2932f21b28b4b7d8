package com.example.data.repository

import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException

/**
 * Never returns normally: every path ends by rethrowing e.
 */
private fun handleBookingsError(
    e: Throwable,
    repository: HeyBuddyRepository,
    userId: String,
    path: String,
) {
    // Look for a FirebaseFirestoreException anywhere in the cause chain.
    val firestoreException = generateSequence(seed = e) {
        it.cause
    }.filterIsInstance<FirebaseFirestoreException>().firstOrNull()

    // A plain cancellation is rethrown untouched so structured concurrency keeps working.
    if (firestoreException == null && e is CancellationException) {
        // A cancellation caused by a Firestore exception is still reported below.
        throw e
    }

    // Report only while the same user is still signed in.
    val reportable = firestoreException ?: e as? Exception
    // An Error with no Firestore cause has nothing reportable and is only rethrown.
    if (reportable != null && repository.auth.currentUser?.uid == userId) {
        handleFirestoreError(
            reportable,
            OperationType.LIST,
            path,
        )
    }
    // The failure is always propagated to the flow.
    throw e
}
