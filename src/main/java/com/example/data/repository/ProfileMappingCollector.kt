/*
 * Adapts a downstream collector so each Firestore snapshot it receives is mapped to a UserProfile,
 * with missing documents sent on as null.
 */
package com.example.data.repository

import com.example.data.model.UserProfile
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

/**
 * Dedicated collector helper to translate raw Firestore snapshots into [UserProfile] entities.
 */
class ProfileMappingCollector(
    private val downstream: FlowCollector<UserProfile?>
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        val profile = if (value.exists()) {
            // Server timestamps that are not yet written get a local estimate rather than null.
            value.toObject(UserProfile::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        } else {
            null
        }
        downstream.emit(profile)
    }
}
