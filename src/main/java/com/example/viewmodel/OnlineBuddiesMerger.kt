/*
 * Combines two buddy lists into one list with one entry per id, recomputing distance and ETA from
 * the customer's GPS fix.
 */
package com.example.viewmodel

import com.example.data.model.BuddyProfile
import com.example.location.CustomerGpsFix
import com.example.location.GeoMath
import kotlin.math.roundToInt

internal class OnlineBuddiesMerger {
    operator fun invoke(
        buddies: List<BuddyProfile>,
        onlineBuddies: List<BuddyProfile>,
        location: CustomerGpsFix
    ): List<BuddyProfile> {
        // LinkedHashMap keeps first-seen order, so an entry from buddies wins over one in
        // onlineBuddies with the same id; blank ids are dropped.
        val merged = LinkedHashMap<String, BuddyProfile>()
        for (b in buddies + onlineBuddies) {
            if (b.id.isBlank()) continue
            if (merged.containsKey(b.id)) continue
            
            // A zero coordinate on either side is treated as missing, and the stored distanceKm is
            // kept.
            val dynamicDistance = if (location.latitude == 0.0 || location.longitude == 0.0 || b.latitude == 0.0 || b.longitude == 0.0) {
                b.distanceKm
            } else {
                // Example: 2.34 km becomes 2.3, while anything under 0.05 km would round to 0 and
                // is raised to 0.1.
                val raw = GeoMath.haversineDistanceKm(
                    location.latitude, location.longitude,
                    b.latitude, b.longitude
                )
                ((raw * 10.0).roundToInt() / 10.0).coerceAtLeast(0.1) // round to 1 decimal place
            }

            // Assumes about 3.8 minutes per km, clamped to 2 to 45: 2.3 km gives 8.74, rounded to
            // 9.
            val dynamicEta = if (dynamicDistance > 0) {
                (dynamicDistance * 3.8).roundToInt().coerceIn(2, 45)
            } else b.etaMinutes

            merged[b.id] = b.copy(distanceKm = dynamicDistance, etaMinutes = dynamicEta)
        }
        return merged.values.toList()
    }
}
