/*
 * Draws one service-selection list entry as a row of grid cards, where each entry is itself a
 * sublist of services. Clicking a card stores its service in the shared picked-service state.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.ServiceCategory

class SelectServiceItemContent(
    private val items: List<Any>,
    private val pickedService: MutableState<ServiceCategory?>,
) {
    // Lays out up to two services per row; missing cells are filled with equally weighted spacers
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each entry must be a list of services, and the cast is unchecked, so element types are
        // not verified here.
        @Suppress("unchecked_cast")
        val rowItems = items[index] as List<ServiceCategory>
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            rowItems.forEach { service ->
                val onOpen =
                    remember(service) {
                        SelectServiceCardClick(service, pickedService)
                    }
                FlagshipServiceGridCard(
                    service = service,
                    onClick = onOpen,
                    modifier = Modifier.weight(1f),
                )
            }
            // A one-item row gets one spacer, so its card still takes half the width; rows of two
            // or more get no spacer.
            repeat((2 - rowItems.size).coerceAtLeast(0)) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
