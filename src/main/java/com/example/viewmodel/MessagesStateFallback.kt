/*
 * Replaces a failed chat message stream with one empty list, ignoring the error.
 */
package com.example.viewmodel

import com.example.data.model.ChatMessage
import kotlinx.coroutines.flow.FlowCollector

internal class MessagesStateFallback {
    suspend operator fun invoke(collector: FlowCollector<List<ChatMessage>>, e: Throwable) {
        collector.emit(emptyList())
    }
}
