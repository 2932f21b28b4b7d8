package com.example.data.repository

import com.example.data.model.Booking
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

// Emits null instead of failing, unless the error is a plain cancellation.
private suspend fun FlowCollector<Booking?>.handleDispatchBookingError(e: Throwable) {
    // Any cause in the chain counts, not only e itself.
    val isFirestoreError = generateSequence(e) { it.cause }
        .filterIsInstance<FirebaseFirestoreException>()
        .firstOrNull() != null
    // A cancellation wrapping a Firestore exception is not rethrown; it emits null.
    if (!isFirestoreError && e is CancellationException) throw e
    emit(null)
}
