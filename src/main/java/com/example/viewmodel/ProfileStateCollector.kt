/*
 * Sends each profile downstream as UiState.Success. First, a non-null profile with a non-blank
 * city sets the selected city, unless a live hardware GPS fix is held.
 */
package com.example.viewmodel

import com.example.data.model.UserProfile

import kotlinx.coroutines.flow.FlowCollector

internal class ProfileStateCollector(
  private val downstream: FlowCollector<UiState<UserProfile?>>,
  private val viewModel: CustomerViewModel,
) : FlowCollector<UserProfile?> {
  override suspend fun emit(value: UserProfile?) {
    if (value != null
        && !value.city.isBlank()
        && !viewModel._customerGpsFix.value.isLiveHardwareFix) {
      viewModel._selectedCity.value = value.city
    }
    downstream.emit(UiState.Success(value))
  }
}
