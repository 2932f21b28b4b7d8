/*
 * Turns each upstream list of screens into one current screen through CurrentScreenCollector: the
 * last entry, or HOME when the list is empty.
 */
package com.example.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CurrentScreenFlow(
  private val upstream: Flow<List<CustomerScreen>>,
) : Flow<CustomerScreen> {
  override suspend fun collect(collector: FlowCollector<CustomerScreen>) {
    upstream.collect(CurrentScreenCollector(collector))
  }
}
