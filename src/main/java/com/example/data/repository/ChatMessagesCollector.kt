/*
 * Turns each Firestore snapshot into one booking's chat messages, ordered by creation time, and
 * passes that list to the wrapped collector.
 */
package com.example.data.repository

import com.example.data.model.ChatMessage
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ChatMessagesCollector(
    private val collector: FlowCollector<List<ChatMessage>>,
    private val bookingId: String
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        val msgs = value.toObjects(ChatMessage::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            .filter { it.bookingId == bookingId }
        // A null createdAt sorts as time zero, so such messages come first.
        collector.emit(msgs.sortedBy { it.createdAt ?: Timestamp(0L, 0) })
    }
}
