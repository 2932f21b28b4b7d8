/*
 * Firestore record of a reported incident. @DocumentId fills id from the document path, and
 * @ServerTimestamp lets the server set createdAt when it is null. Unknown stored fields are
 * ignored on read.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class SafetyIncident(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val bookingId: String = "",
    val buddyName: String = "",
    val category: String = "",
    val description: String = "",
    val severity: String = "HIGH",
    val status: String = "OPEN",
    @ServerTimestamp
    val createdAt: Timestamp? = null
)
