/*
 * Turns an error from the bookings flow into a logged UiState.Error emission, while letting plain
 * coroutine cancellation propagate.
 */
package com.example.viewmodel

import android.util.Log
import com.example.data.model.Booking
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class BookingsStateErrorHandler {
    suspend operator fun invoke(collector: FlowCollector<UiState<List<Booking>>>, e: Throwable) {
        // Walks e and its whole cause chain, so a Firestore error wrapped in another exception is
        // still found and its message used.
        val firestoreError = generateSequence(e) { it.cause }.filterIsInstance<FirebaseFirestoreException>().firstOrNull()
        // A cancellation is rethrown unless it carries a Firestore error, which is reported
        // instead.
        if (firestoreError != null || e !is CancellationException) {
            val cause = firestoreError ?: e
            Log.w("CustomerViewModel", "Error observing bookings", cause)
            collector.emit(UiState.Error(cause.message ?: "Failed to load bookings"))
        } else {
            throw e
        }
    }
}
