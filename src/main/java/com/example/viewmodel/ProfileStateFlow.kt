/*
 * Wraps a profile flow so that each value arrives as UiState.Success through
 * ProfileStateCollector. Each collect starts a new collection of upstream.
 */
package com.example.viewmodel

import com.example.data.model.UserProfile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileStateFlow(
  private val upstream: Flow<UserProfile?>,
  private val viewModel: CustomerViewModel,
) : Flow<UiState<UserProfile?>> {
  override suspend fun collect(collector: FlowCollector<UiState<UserProfile?>>) {
    upstream.collect(ProfileStateCollector(collector, viewModel))
  }
}
