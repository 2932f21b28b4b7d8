/*
 * Holds one buddy's listing data as immutable values, including rating, distance, hourly rate,
 * tags and services. Verified defaults to true and both coordinates default to 0.0.
 */
package com.example.data.model

data class BuddyProfile(
    val id: String,
    val name: String,
    val rating: Double,
    val reviewCount: Int,
    val distanceKm: Double,
    val hourlyRate: Long,
    val verified: Boolean = true,
    val tags: List<String>,
    val languages: List<String>,
    val bio: String,
    val serviceIds: List<String>,
    val etaMinutes: Int,
    val completedSessions: Int,
    val avatarColorHex: Long,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
)
