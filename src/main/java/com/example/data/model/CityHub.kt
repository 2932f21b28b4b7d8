/*
 * Describes a city hub location; fullLabel defaults to the city and hub names joined by " · ".
 */
package com.example.data.model

data class CityHub(
    val id: String,
    val cityName: String,
    val hubName: String,
    val fullLabel: String = "$cityName · $hubName",
    val latitude: Double,
    val longitude: Double,
    val addressLine: String,
    val state: String = "India"
)
