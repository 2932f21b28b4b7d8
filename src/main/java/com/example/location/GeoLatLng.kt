package com.example.location

/**
 * A plain coordinate value (latitude, longitude) used for route points and map markers.
 */
data class GeoLatLng(
    val latitude: Double,
    val longitude: Double
)
