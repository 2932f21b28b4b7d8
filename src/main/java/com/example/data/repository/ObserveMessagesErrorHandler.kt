/*
 * Handles a failure from the message stream. It reports the error through handleFirestoreError as
 * a LIST operation on path, but only while userId is still the signed-in user. It always rethrows,
 * so the stream still fails.
 */
package com.example.data.repository

import com.example.data.model.ChatMessage
import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

class ObserveMessagesErrorHandler(
    private val repository: HeyBuddyRepository,
    private val userId: String,
    private val path: String
) {
    suspend operator fun invoke(collector: FlowCollector<List<ChatMessage>>, e: Throwable) {
        // Walks e and its cause chain, so a Firestore error wrapped in another exception is still
        // found.
        val ffe = generateSequence(e) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()

        if (ffe != null) {
            if (repository.auth.currentUser?.uid == userId) {
                handleFirestoreError(ffe, OperationType.LIST, path)
            }
            throw e
        } else if (e is CancellationException) {
            throw e
        } else {
            // Other exceptions are reported only while the same user is still signed in
            if (e is Exception && repository.auth.currentUser?.uid == userId) {
                handleFirestoreError(e, OperationType.LIST, path)
            }
            throw e
        }
    }
}
