package com.example.location

import kotlin.math.sqrt

/**
 * Variance grows by dt times speed squared each update, e.g. 1 s at 3.2 m/s adds 10.24 m².
 */
class GpsKalmanFilter(private val processSpeedMetersPerSec: Double = 3.2) {
    private var currentLat = 0.0
    private var currentLng = 0.0
    /**
     * A negative variance marks the filter as uninitialised; reset restores it.
     */
    private var variance = -1.0
    private var lastTimestampMs = 0L

    /**
     * Process raw GPS coordinates through a lightweight Kalman filter.
     * @param measuredLat Raw latitude reading
     * @param measuredLng Raw longitude reading
     * @param accuracyMeters Reported accuracy radius in meters (used as the measurement sigma)
     * @param timestampMs Timestamp of the reading in milliseconds
     * @return Filtered GPS coordinates with filtered confidence level
     */
    @Synchronized
    fun process(
        measuredLat: Double,
        measuredLng: Double,
        accuracyMeters: Float,
        timestampMs: Long
    ): Triple<Double, Double, Float> {
        // The sigma is clamped to 2..120 m before any use.
        val accuracy = accuracyMeters.coerceIn(2f, 120f).toDouble()

        // Initialize filter on the first coordinate
        if (variance < 0.0) {
            currentLat = measuredLat
            currentLng = measuredLng
            variance = accuracy * accuracy
            lastTimestampMs = timestampMs
            return Triple(currentLat, currentLng, accuracy.toFloat())
        }

        // Calculate time step (dt) in fractional seconds
        val deltaMs = (timestampMs - lastTimestampMs).coerceAtLeast(1L)
        // deltaMs is at least 1 ms, so repeated or backwards timestamps never give a zero or
        // negative dt.
        val dt = deltaMs / 1000.0
        lastTimestampMs = timestampMs

        // 1. Prediction Step (Time Update)
        // Variance grows over the time step based on the process speed
        variance += dt * processSpeedMetersPerSec * processSpeedMetersPerSec

        // 2. Measurement Update (Correction Step)
        // Outlier jump check:
        // Evaluate calculated ground velocity between the last filtered location and new raw point
        val kmDist = GeoMath.haversineDistanceKm(currentLat, currentLng, measuredLat, measuredLng)
        // The time is converted from ms to hours with a floor of 0.0002 h. For example, 0.1 km in
        // 500 ms gives 500 km/h.
        val kmPerHour = kmDist / (deltaMs / 3.6E6).coerceAtLeast(0.0002)
        
        // If projected speed > 160 km/h, the jump is under 5 km and accuracy is worse than 15m, treat point as outlier jump
        val isOutlierJump = kmPerHour > 160.0 && kmDist < 5.0 && accuracy > 15.0
        
        // Scaling sigma by 4.5 multiplies the variance by 20.25, sharply lowering the gain. The
        // gain is then kept within 0.05..0.98.
        val effectiveMeasurementVariance = if (isOutlierJump) {
            // Degrade weight of the outlier update sharply
            Math.pow(accuracy * 4.5, 2.0)
        } else {
            accuracy * accuracy
        }

        // Compute Kalman Gain
        val gain = (variance / (variance + effectiveMeasurementVariance)).coerceIn(0.05, 0.98)

        // Fuse measurements
        currentLat += gain * (measuredLat - currentLat)
        currentLng += gain * (measuredLng - currentLng)

        // Correct estimate variance
        variance *= (1.0 - gain)

        // Filtered accuracy, clamped between 2m and 65m
        val filteredAccuracy = sqrt(variance).toFloat().coerceIn(2f, 65f)

        return Triple(currentLat, currentLng, filteredAccuracy)
    }

    @Synchronized
    fun reset() {
        // Only the variance is cleared. The next process call reinitialises from its measurement.
        variance = -1.0
    }
}
