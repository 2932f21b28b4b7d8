package com.example.data.repository

import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException

class HeyBuddyRepository {

    private val db = FirebaseFirestore.getInstance()

    // Writes the given profile fields to the user's document. A blank city is skipped,
    // texts are truncated and the wallet balance is clamped before the update.
    suspend fun updateProfilePreferences(
        city: String?,
        emergencyContactName: String?,
        emergencyContactPhone: String?,
        walletBalance: Long?
    ): Result<Unit> = runCatching {
        ensureNetworkOrOfflineCacheMode()
        val userId = requireUserId()
        val docRef = db.collection("users").document(userId)
        val updates = mutableMapOf<String, Any>("updatedAt" to FieldValue.serverTimestamp())
        if (!city.isNullOrBlank()) updates["city"] = city.take(120)
        if (emergencyContactName != null) updates["emergencyContactName"] = emergencyContactName.take(100)
        if (emergencyContactPhone != null) updates["emergencyContactPhone"] = emergencyContactPhone.take(30)
        if (walletBalance != null) updates["walletBalance"] = walletBalance.coerceIn(0L, 1_000_000L)
        try {
            awaitFirestoreWrite(docRef.update(updates))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, docRef.path)
            throw e
        }
    }

}
