/*
 * Cold flow that, on each collect, collects the snapshot upstream through a ChatMessagesCollector,
 * so every snapshot yields one filtered, sorted message list for bookingId.
 */
package com.example.data.repository

import com.example.data.model.ChatMessage
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatMessagesFlow(
    private val upstream: Flow<QuerySnapshot>,
    private val bookingId: String
) : Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        upstream.collect(ChatMessagesCollector(collector, bookingId))
    }
}
