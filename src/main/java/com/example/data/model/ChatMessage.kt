package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName
import com.google.firebase.firestore.ServerTimestamp

/**
 * A record mapping to a chat message document in Cloud Firestore.
 */
@IgnoreExtraProperties
data class ChatMessage(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val bookingId: String = "",
    val senderName: String = "",
    @get:PropertyName("isFromCustomer")
    val isFromCustomer: Boolean = true,
    val text: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null
)
