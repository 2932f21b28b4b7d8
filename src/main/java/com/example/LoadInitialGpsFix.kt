/*
 * Fetches a fresh location once, in a coroutine launched on the caller's scope, and passes it to
 * the view model; a null result is dropped.
 */
package com.example

import com.example.location.CustomerLocationManager
import com.example.viewmodel.CustomerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun loadInitialGpsFix(
    locationManager: CustomerLocationManager,
    viewModel: CustomerViewModel,
    scope: CoroutineScope
) {
    scope.launch {
        val fresh = locationManager.fetchFreshCurrentLocation() ?: return@launch
        viewModel.updateHardwareGpsFix(fresh)
    }
}
