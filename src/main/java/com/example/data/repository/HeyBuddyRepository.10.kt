package com.example.data.repository

import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException

class HeyBuddyRepository(
    private val db: FirebaseFirestore
) {
    /**
     * Send a chat message in a specific booking context.
     */
    suspend fun sendMessage(
        bookingId: String,
        senderName: String,
        isFromCustomer: Boolean,
        text: String
    ): Result<String> = runCatching {
        ensureNetworkOrOfflineCacheMode()
        val uid = requireUserId()
        // document() without an id picks a new id locally, so messageRef.id can be returned
        // without reading the document back.
        val messageRef = db.collection("users").document(uid)
            .collection("messages").document()

        // Blank fields get defaults and long ones are cut: a 1500-character text keeps its first
        // 1000 characters after trimming. createdAt is set by the server, not the device clock.
        val data = mapOf(
            "userId" to uid,
            "bookingId" to bookingId.take(128),
            "senderName" to senderName.trim().ifBlank { "Customer" }.take(100),
            "isFromCustomer" to isFromCustomer,
            "text" to text.trim().ifBlank { "Hello!" }.take(1000),
            "createdAt" to FieldValue.serverTimestamp()
        )

        try {
            awaitFirestoreWrite(messageRef.set(data))
            messageRef.id
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, messageRef.path)
            // Rethrow after reporting so runCatching yields a failure, not a success.
            throw e
        }
    }

    /**
     * Report an escalated safety incident or emergency SOS alert.
     */
    suspend fun reportSafetyIncident(
        bookingId: String,
        buddyName: String,
        category: String,
        description: String,
        severity: String = "HIGH"
    ): Result<String> = runCatching {
        ensureNetworkOrOfflineCacheMode()
        val uid = requireUserId()
        // Each call creates a new incident document. Severity values outside the four allowed ones
        // are stored as HIGH.
        val incidentRef = db.collection("users").document(uid)
            .collection("incidents").document()

        // Inputs are sanitized and truncated
        val data = mapOf(
            "userId" to uid,
            "bookingId" to bookingId.take(128),
            "buddyName" to buddyName.take(100),
            "category" to category.take(64),
            "description" to description.trim().ifBlank { "SOS emergency triggered by customer." }.take(1000),
            "severity" to if (severity in listOf("LOW", "MEDIUM", "HIGH", "CRITICAL")) severity else "HIGH",
            "status" to "OPEN",
            "createdAt" to FieldValue.serverTimestamp()
        )

        try {
            awaitFirestoreWrite(incidentRef.set(data))
            incidentRef.id
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, incidentRef.path)
            throw e
        }
    }
}
