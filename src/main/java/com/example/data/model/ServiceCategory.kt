package com.example.data.model

/**
 * Represents a service category offered by companions.
 */
data class ServiceCategory(
    val id: String,
    val title: String,
    val shortTitle: String,
    val subtitle: String,
    val recommendedHourlyRate: Long,
    val defaultMeetingSpot: String,
    val isListeningFeatured: Boolean = false,
    val accentHex: Long,
    val badgeText: String,
    val isComingSoon: Boolean = false
)
