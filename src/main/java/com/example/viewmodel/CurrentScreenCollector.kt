/*
 * Maps each list of screens to its last entry, and emits HOME instead when the list is empty.
 */
package com.example.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class CurrentScreenCollector(
  private val downstream: FlowCollector<CustomerScreen>,
) : FlowCollector<List<CustomerScreen>> {
  override suspend fun emit(value: List<CustomerScreen>) {
    downstream.emit(value.lastOrNull() ?: CustomerScreen.HOME)
  }
}
