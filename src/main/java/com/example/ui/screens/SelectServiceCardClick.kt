/*
 * Click handler that writes its captured service into the shared picked-service state when
 * invoked.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.ServiceCategory

internal class SelectServiceCardClick(
    private val service: ServiceCategory,
    private val pickedService: MutableState<ServiceCategory?>,
) : () -> Unit {
    override fun invoke() {
        pickedService.value = service
    }
}
