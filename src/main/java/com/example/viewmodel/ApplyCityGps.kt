/*
 * Copies a geocoded city result into both the GPS fix state and the booking draft, so the pickup
 * point matches the displayed location.
 */
package com.example.viewmodel

import com.example.location.SpatialCellIndexer
import kotlinx.coroutines.flow.update

internal fun CustomerViewModel.applyCityGps(
    dName: String,
    gLat: Double,
    gLng: Double,
    cityTrimmed: String,
) {
    // Marked as not a live hardware fix because these coordinates come from a city lookup.
    _customerGpsFix.update {
        it.copy(
            latitude = gLat,
            longitude = gLng,
            addressLine = dName,
            cityAreaLabel = cityTrimmed,
            isLiveHardwareFix = false,
            geohashCell = SpatialCellIndexer.encodeGeohash(gLat, gLng, 8),
            h3HexCellId = SpatialCellIndexer.encodeH3StyleCell(gLat, gLng),
        )
    }
    _bookingDraft.update {
        it.copy(
            pickupAddress = dName,
            pickupLat = gLat,
            pickupLng = gLng,
        )
    }
}
