package com.example.viewmodel

import com.example.location.SpatialCellIndexer
import kotlinx.coroutines.flow.update

internal fun CustomerViewModel.applyCityGps(
    dName: String,
    gLat: Double,
    gLng: Double,
    cityTrimmed: String,
) {
    _customerGpsFix.update {
        it.copy(
            lat = gLat,
            lng = gLng,
            formattedAddress = dName,
            city = cityTrimmed,
            cityLabel = cityTrimmed,
            fromGps = false,
            spatialBucketGeohash = SpatialCellIndexer.encodeGeohash(gLat, gLng, 8),
            h3StyleBucket = SpatialCellIndexer.encodeH3StyleCell(gLat, gLng),
        )
    }
    _bookingDraft.update {
        it.copy(
            place = dName,
            lat = gLat,
            lng = gLng,
        )
    }
}
