/*
 * Immutable value describing one place search hit, with its coordinates, distance in kilometres
 * and optional recent, favourite, category and indexed flags.
 */
package com.example.location

data class PlaceSearchResult(
    val id: String,
    val title: String,
    val fullAddress: String,
    val cityArea: String,
    val latitude: Double,
    val longitude: Double,
    val distanceKm: Double,
    val isRecent: Boolean = false,
    val isFavourite: Boolean = false,
    val categoryTag: String = "Public Venue",
    val isIndexed: Boolean = false
)
