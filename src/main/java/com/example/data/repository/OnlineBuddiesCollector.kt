/*
 * Maps each Firestore snapshot of buddy documents to the list of profiles that are online, and
 * emits that list to the wrapped collector. Documents are read field by field with fallbacks
 * rather than deserialized, so missing or alternative field names still produce a profile.
 */
package com.example.data.repository

import com.example.data.model.BuddyProfile
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class OnlineBuddiesCollector(
    private val collector: FlowCollector<List<BuddyProfile>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Document ids that are never listed in the directory
        val eliminatedIds = setOf("user_alpha", "user_bravo", "user_charlie", "user_delta", "user_echo", "user_foxtrot")
        val mapped = value.documents.mapNotNull { document ->
            val id = document.id.trim()
            // Blank ids and ids in the set above are dropped before any field is read.
            if (id.isBlank() || id in eliminatedIds) return@mapNotNull null
            // A missing or null isOnline counts as offline.
            val isOnline = document.getBoolean("isOnline") == true
            if (!isOnline) return@mapNotNull null
            // Falls back from displayName to name, and a blank result becomes the placeholder.
            val name = (document.getString("displayName")
                ?: document.getString("name")
                ?: "")
                .trim()
                .ifBlank { "Verified Buddy" }
            val rating = document.getDouble("rating") ?: 0.0
            val completedSessions = (document.getLong("completedSessions") ?: document.getLong("completedTrips") ?: 0L).toInt()
            // Defaults to 149 when neither field exists, and raises anything below 99 to 99, e.g.
            // a stored 50 becomes 99.
            val hourlyRateInr = (document.getLong("hourlyRateInr") ?: document.getLong("hourlyRate") ?: 149L).coerceAtLeast(99L)
            val verified = document.getString("kycStatus") == "VERIFIED" || document.getBoolean("verified") == true
            val currentLat = document.getDouble("latitude") ?: 0.0
            val currentLng = document.getDouble("longitude") ?: 0.0
            BuddyProfile(
                id,
                name,
                rating,
                completedSessions,
                0.0,
                hourlyRateInr,
                verified,
                listOf("Live Partner", "Public Venue"),
                listOf("English", "Hindi"),
                document.getString("bio")?.takeIf { it.isNotBlank() } ?: "Verified HeyBuddy companion online now.",
                listOf("listening"),
                0,
                completedSessions,
                0xFFF59E0B,
                currentLat,
                currentLng
            )
        }
        collector.emit(mapped)
    }
}
