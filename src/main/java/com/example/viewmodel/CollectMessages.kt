/*
 * Streams chat messages for a booking into the given collector, falling back to an empty list.
 */
package com.example.viewmodel

import com.example.data.model.ChatMessage
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun CustomerViewModel.collectMessages(
    collector: FlowCollector<List<ChatMessage>>,
    bookingId: String?,
) {
    val flow = if (!bookingId.isNullOrBlank()) {
        // An upstream error is replaced by one empty list, after which the stream ends.
        repository.observeMessages(currentUserId, bookingId).catch { emit(emptyList()) }
    } else {
        flowOf(emptyList())
    }
    collector.emitAll(flow)
}
