/*
 * Wraps a flow of booking lists so that each list reaches the collector as UiState.Success, after
 * BookingsStateCollector updates the active booking.
 */
package com.example.viewmodel

import com.example.data.model.Booking

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BookingsStateFlow(
  private val upstream: Flow<List<Booking>>,
  private val viewModel: CustomerViewModel,
) : Flow<UiState<List<Booking>>> {
  override suspend fun collect(collector: FlowCollector<UiState<List<Booking>>>) {
    upstream.collect(BookingsStateCollector(collector, viewModel))
  }
}
