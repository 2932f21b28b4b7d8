/*
 * Launches a coroutine on the caller's scope and returns at once. The coroutine snaps the pin to
 * the nearest street, reverse-geocodes the snapped point, and passes the coordinates, three
 * address strings and curb offset to the view model.
 */
package com.example

import com.example.location.CustomerLocationManager
import com.example.viewmodel.CustomerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun updatePinnedLocation(
    locationManager: CustomerLocationManager,
    initialLat: Double,
    initialLng: Double,
    viewModel: CustomerViewModel,
    scope: CoroutineScope
) {
    scope.launch {
        // Geocoding uses the snapped point rather than the raw pin, so the stored address matches
        // the stored coordinates.
        val snap = locationManager.snapPinToNearestStreet(initialLat, initialLng)
        val geo = locationManager.reverseGeocodeDetailed(snap.snappedLat, snap.snappedLng)
        // The triple's first, second and third strings become the full address, city-area label
        // and short pin title, in that order.
        viewModel.updatePinnedLocationOnMap(
            lat = snap.snappedLat,
            lng = snap.snappedLng,
            fullAddress = geo.first,
            cityAreaLabel = geo.second,
            shortPinTitle = geo.third,
            curbOffsetMeters = snap.curbOffsetMeters
        )
    }
}
