package com.example.update

/**
 * Counters and last-check details for app update events.
 */
data class UpdateAnalyticsSnapshot(
    val availableCount: Int = 0,
    val downloadedCount: Int = 0,
    val installedCount: Int = 0,
    val failedCount: Int = 0,
    val lastFailureCode: String = "",
    val lastCheckTimestampMs: Long = 0L,
    val lastVerifiedVersionCode: Int = 0
)
