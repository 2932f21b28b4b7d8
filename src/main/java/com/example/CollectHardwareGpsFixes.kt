package com.example

import com.example.location.CustomerLocationManager
import com.example.viewmodel.CustomerViewModel

/**
 * Snaps each incoming GPS fix to the nearest street, reverse-geocodes the snapped point
 * and hands the updated fix to the view model.
 */
internal suspend fun collectHardwareGpsFixes(
    locationManager: CustomerLocationManager,
    viewModel: CustomerViewModel
) {
    // Collection suspends until the flow ends or the scope is cancelled. Fixes are handled one at
    // a time, so a slow geocode delays the next fix.
    locationManager.observeRealTimeLocation().collect { fix ->
        val snap = locationManager.snapPinToNearestStreet(fix.latitude, fix.longitude)
        val geo = locationManager.reverseGeocodeDetailed(snap.snappedLat, snap.snappedLng)
        // The stored fix carries snapped coordinates, not raw ones. geo supplies address, city area and
        // pin title in that order.
        viewModel.updateHardwareGpsFix(
            fix.copy(
                latitude = snap.snappedLat,
                longitude = snap.snappedLng,
                addressLine = geo.first,
                cityAreaLabel = geo.second,
                shortPinTitle = geo.third,
                geohashCell = snap.geohashCell,
                h3HexCellId = snap.h3HexCellId,
                curbOffsetMeters = snap.curbOffsetMeters
            )
        )
    }
}
