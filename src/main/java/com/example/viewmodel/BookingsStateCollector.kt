package com.example.viewmodel

import com.example.data.model.Booking

import java.util.Locale

import kotlinx.coroutines.flow.FlowCollector

internal class BookingsStateCollector(
  private val downstream: FlowCollector<UiState<List<Booking>>>,
  private val viewModel: CustomerViewModel,
) : FlowCollector<List<Booking>> {
  override suspend fun emit(value: List<Booking>) {
    if (!value.isEmpty()) {
      val activeId: String? = viewModel._activeBookingId.value
      val exists: Boolean = value.any { it.id == activeId }
      // Keep the active booking while it is still listed; otherwise pick the first ongoing one.
      if (activeId == null || !exists) {
        // Status match ignores case. A finished booking (COMPLETED, PAID, REVIEWED) is not picked
        // again; My Bookings opens it.
        val ongoing = value.firstOrNull { listOf("ONGOING", "IN_PROGRESS",
            "ARRIVED", "EN_ROUTE", "ACCEPTED", "CONFIRMED").contains(it.status.uppercase(Locale.ROOT))}
        viewModel._activeBookingId.value = ongoing?.id
        // Seeds the live timer from the booking's elapsed seconds only while the timer is still
        // zero.
        if (ongoing != null && ongoing.elapsedSeconds > 0 && viewModel._liveTimerSeconds.value == 0L) {
          viewModel._liveTimerSeconds.value = ongoing.elapsedSeconds
        }
      }
    } else {
      // An empty list clears the active booking.
      viewModel._activeBookingId.value = null
    }
    downstream.emit(UiState.Success(value))
  }
}
