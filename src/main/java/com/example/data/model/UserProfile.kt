/*
 * Holds one user's profile as stored in a Firestore document, including an emergency contact and a
 * wallet balance.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every field has a default, so Firestore can build the object with no arguments; id is filled
 * from the document ID, and null timestamps are set by the server on write.
 */
@IgnoreExtraProperties
data class UserProfile(
    @DocumentId val id: String = "",
    val userId: String = "",
    val displayName: String = "",
    val email: String = "",
    val city: String = "Live Location",
    val emergencyContactName: String = "",
    val emergencyContactPhone: String = "",
    val walletBalance: Long = 0L,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
