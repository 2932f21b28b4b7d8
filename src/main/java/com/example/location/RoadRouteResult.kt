/*
 * Holds one road route: its polyline, length in kilometres, whole minutes of travel, summary text,
 * a source flag and label, and a pickup curb offset.
 */
package com.example.location

data class RoadRouteResult(
    val polylinePoints: List<GeoLatLng>,
    val distanceKm: Double,
    val durationMinutes: Int,
    val roadSummary: String,
    val isRealOsrmRoute: Boolean,
    val routingEngineLabel: String = "Live Street Route",
    val snappedPickupCurbOffsetMeters: Double = 0.0
)
