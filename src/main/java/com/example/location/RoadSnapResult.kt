/*
 * Pairs a raw coordinate with its road-snapped position, plus street name, curb offset, two cell
 * ids and a snapped flag.
 */
package com.example.location

data class RoadSnapResult(
    val rawLat: Double,
    val rawLng: Double,
    val snappedLat: Double,
    val snappedLng: Double,
    val streetName: String,
    val curbOffsetMeters: Double,
    val geohashCell: String,
    val h3HexCellId: String,
    val isSnappedToRoad: Boolean
)
