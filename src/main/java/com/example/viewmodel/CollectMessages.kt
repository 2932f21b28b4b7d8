package com.example.viewmodel

import com.example.data.model.ChatMessage
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun CustomerViewModel.collectMessages(
    transform: FlowCollector<List<ChatMessage>>,
    it: String?,
) {
    val flow = if (!it.isNullOrBlank()) {
        repository.observeMessages(currentUserId, it).catch { emit(emptyList()) }
    } else {
        flowOf(emptyList())
    }
    transform.emitAll(flow)
}
