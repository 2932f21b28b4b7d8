/*
 * Recovers from any error in the incidents flow by emitting one empty list; the error itself is
 * discarded.
 */
package com.example.viewmodel

import com.example.data.model.SafetyIncident
import kotlinx.coroutines.flow.FlowCollector

internal class IncidentsStateFallback {
    suspend operator fun invoke(collector: FlowCollector<List<SafetyIncident>>, e: Throwable) {
        collector.emit(emptyList())
    }
}
