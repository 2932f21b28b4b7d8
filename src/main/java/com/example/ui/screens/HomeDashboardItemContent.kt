/*
 * Renders one dashboard list entry as a compact card. It casts the entry at the given index to a
 * service, and opening the card stores that service in the shared picked-service state.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.data.model.ServiceCategory

class HomeDashboardItemContent(
    private val items: List<Any>,
    private val pickedService: MutableState<ServiceCategory?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val service = items[index] as ServiceCategory
        val onOpen =
            remember(service) { { pickedService.value = service } }
        ComingSoonCompactHomeCard(service, onOpen)
    }
}
