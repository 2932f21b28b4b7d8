package com.example.location

/**
 * Customer GPS coordinate fix with geohash and H3-style spatial cell ids.
 */
data class CustomerGpsFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float = 0.0f,
    val addressLine: String = "Acquiring live GPS...",
    val cityAreaLabel: String = "Live Location",
    val shortPinTitle: String = "Current Location",
    val isLiveHardwareFix: Boolean = false,
    val providerName: String = "LIVE_GPS",
    val timestampMs: Long = System.currentTimeMillis(),
    val geohashCell: String = SpatialCellIndexer.encodeGeohash(latitude, longitude, 8),
    val h3HexCellId: String = SpatialCellIndexer.encodeH3StyleCell(latitude, longitude),
    val curbOffsetMeters: Double = 0.0,
    val kalmanFiltered: Boolean = true,
    val bearingDegrees: Float = 0.0f,
    val isSnappedToStreet: Boolean = false
)
