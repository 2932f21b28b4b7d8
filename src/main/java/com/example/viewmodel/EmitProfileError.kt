/*
 * Turns a profile-observation failure into an error state emitted on the collector.
 */
package com.example.viewmodel

import android.util.Log
import com.example.data.model.UserProfile
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<UiState<UserProfile?>>.emitProfileError(e: Throwable) {
    // Walks e and its cause chain for the first Firestore exception.
    val firestoreError = generateSequence(e) { it.cause }
        .filterIsInstance<FirebaseFirestoreException>()
        .firstOrNull()
    // Cancellation propagates unless a Firestore error is found in the chain.
    if (firestoreError == null && e is CancellationException) throw e
    val sourceError = firestoreError ?: e
    Log.w("CustomerViewModel", "Error observing profile", sourceError)
    emit(UiState.Error(sourceError.message ?: "Failed to load profile"))
}
