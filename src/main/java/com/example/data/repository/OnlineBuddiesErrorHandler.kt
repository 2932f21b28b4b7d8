/*
 * Turns any failure except cancellation into a single empty buddy list; cancellation is rethrown
 * so the coroutine still stops.
 */
package com.example.data.repository

import com.example.data.model.BuddyProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

class OnlineBuddiesErrorHandler {
    suspend operator fun invoke(collector: FlowCollector<List<BuddyProfile>>, e: Throwable) {
        if (e is CancellationException) {
            throw e
        }
        collector.emit(emptyList())
    }
}
