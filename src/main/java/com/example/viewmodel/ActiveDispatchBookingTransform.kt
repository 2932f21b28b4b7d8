/*
 * Acts as a suspend transform from a booking id to that dispatch booking. It forwards every value
 * the repository observes for the id to the collector, or one null for a null or blank id.
 */
package com.example.viewmodel

import com.example.data.model.Booking

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class ActiveDispatchBookingTransform(
    private val viewModel: CustomerViewModel,
) : suspend (FlowCollector<Booking?>, String?) -> Unit {
  override suspend fun invoke(collector: FlowCollector<Booking?>, bookingId: String?) {
    // A missing or blank booking id means there is no booking to observe.
    val flow: Flow<Booking?> = if (bookingId.isNullOrBlank()) {
      flowOf(null)
    } else {
      viewModel.repository.observeDispatchBooking(bookingId)
    }
    // emitAll suspends until the chosen flow completes, so an endless repository flow keeps this
    // call running.
    collector.emitAll(flow)
  }
}
