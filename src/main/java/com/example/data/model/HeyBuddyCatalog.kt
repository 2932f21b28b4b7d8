/*
 * Holds fixed, read-only catalog data that is built once, when the object is first accessed. It
 * contains ten service categories and one placeholder buddy profile. It also has four lists, for
 * cities, hubs, spots and buddies, and all four are empty. Callers resolve a category through
 * findServiceById, which remaps "study_work" and then scans services in list order. The
 * placeholder buddy links back to the catalog only through its serviceIds entry "listening" and
 * uses that category's 149 rate. Because the four lists are empty, code iterating them gets no
 * items, not null.
 */
package com.example.data.model

/**
 * Static catalog of service categories, cities and meeting spots.
 */
object HeyBuddyCatalog {

    /**
     * All ids are distinct, so the first-match scan in findServiceById finds at most one entry per
     * id, and list order is the order callers see when iterating. Only the listening entry keeps
     * isComingSoon false, sets isListeningFeatured true and has a recommended rate of 149. The
     * other nine set the rate to 0, isComingSoon to true and the badge to "Coming Soon". Int
     * literals such as 149 are accepted as Long for recommendedHourlyRate. Accent values need the
     * L suffix because a literal like 0xFFF59E0B is larger than Int.MAX_VALUE.
     */
    val services = listOf(
        ServiceCategory(
            id = "listening",
            title = "Listening & Talk Companion",
            shortTitle = "Listening\nCompanion",
            subtitle = "Empathetic, judgment-free conversation over coffee or a walk in a public venue",
            recommendedHourlyRate = 149,
            defaultMeetingSpot = "Public Cafe & Safe Meeting Spot",
            isListeningFeatured = true,
            accentHex = 0xFFF59E0BL,
            badgeText = "Core Service"
        ),
        ServiceCategory(
            id = "shopping",
            title = "Shopping Assistance",
            shortTitle = "Shopping\nAssistance",
            subtitle = "Help carrying bags, navigating malls, comparing outfits, or local markets",
            recommendedHourlyRate = 0,
            defaultMeetingSpot = "Shopping Mall & Market Hub",
            accentHex = 0xFFF59E0BL,
            badgeText = "Coming Soon",
            isComingSoon = true
        ),
        ServiceCategory(
            id = "airport",
            title = "Airport Assistance",
            shortTitle = "Airport\nAssistance",
            subtitle = "Check-in queue company, terminal navigation, and luggage support",
            recommendedHourlyRate = 0,
            defaultMeetingSpot = "Airport Departure & Arrival Concourse",
            accentHex = 0xFF2563EBL,
            badgeText = "Coming Soon",
            isComingSoon = true
        ),
        ServiceCategory(
            id = "railway",
            title = "Railway Assistance",
            shortTitle = "Railway\nAssistance",
            subtitle = "Platform finding, coach boarding support, and luggage care for seniors & families",
            recommendedHourlyRate = 0,
            defaultMeetingSpot = "Railway Station Main Concourse",
            accentHex = 0xFFDC2626L,
            badgeText = "Coming Soon",
            isComingSoon = true
        ),
        ServiceCategory(
            id = "hospital",
            title = "Hospital Assistance",
            shortTitle = "Hospital\nAssistance",
            subtitle = "OPD registration, pharmacy queues, diagnostic navigation, and reassuring company",
            recommendedHourlyRate = 0,
            defaultMeetingSpot = "Hospital Lobby & Patient Care Wing",
            accentHex = 0xFF16A34AL,
            badgeText = "Coming Soon",
            isComingSoon = true
        ),
        ServiceCategory(
            id = "luggage",
            title = "Luggage Help",
            shortTitle = "Luggage\nHelp",
            subtitle = "Strong, reliable hands for shifting boxes, bags, or transit transfers",
            recommendedHourlyRate = 0,
            defaultMeetingSpot = "Transit Station & Luggage Area",
            accentHex = 0xFFD97706L,
            badgeText = "Coming Soon",
            isComingSoon = true
        ),
        ServiceCategory(
            id = "event",
            title = "Event Companion",
            shortTitle = "Event\nCompanion",
            subtitle = "Attend concerts, stand-up shows, exhibitions, or community meetups with a Buddy",
            recommendedHourlyRate = 0,
            defaultMeetingSpot = "Public Auditorium & Event Concourse",
            accentHex = 0xFF7C3AEDL,
            badgeText = "Coming Soon",
            isComingSoon = true
        ),
        ServiceCategory(
            id = "walking",
            title = "Walking Companion",
            shortTitle = "Walking\nCompanion",
            subtitle = "Morning or evening park walks, light fitness accountability, and friendly chat",
            recommendedHourlyRate = 0,
            defaultMeetingSpot = "Public Park & Walkway Entrance",
            accentHex = 0xFF059669L,
            badgeText = "Coming Soon",
            isComingSoon = true
        ),
        ServiceCategory(
            id = "errands",
            title = "Personal Errands",
            shortTitle = "Personal\nErrands",
            subtitle = "Queue standing, store pickups, bank/government desk accompaniment",
            recommendedHourlyRate = 0,
            defaultMeetingSpot = "Commercial Market & Civic Plaza",
            accentHex = 0xFF0284C7L,
            badgeText = "Coming Soon",
            isComingSoon = true
        ),
        ServiceCategory(
            id = "elderly_support",
            title = "Elderly Support",
            shortTitle = "Elderly\nSupport",
            subtitle = "Gentle walking, reading, clinic & bank accompaniment, and empathetic senior support",
            recommendedHourlyRate = 0,
            defaultMeetingSpot = "Public Park, Clinic & Gated Community Entrance",
            accentHex = 0xFFEF4444L,
            badgeText = "Coming Soon",
            isComingSoon = true
        )
    )

    /**
     * Available cities (currently empty).
     */
    val cities = listOf<String>()

    /**
     * City support hubs (currently empty).
     */
    val cityHubs = listOf<CityHub>()

    /**
     * Popular public meeting spots (currently empty).
     */
    val popularSpots = listOf<PopularSpot>()

    /**
     * Catalog buddies (currently empty).
     */
    val buddies = listOf<BuddyProfile>()

    /**
     * Placeholder listing for on-demand matching with the nearest verified partner.
     */
    val ON_DEMAND_DISPATCH_BUDDY = BuddyProfile(
        id = "on_demand_dispatch",
        name = "Nearest Verified Buddy",
        rating = 0.0,
        reviewCount = 0,
        distanceKm = 0.0,
        hourlyRate = 149,
        verified = true,
        tags = listOf("Verified Companion", "Public Venue"),
        languages = listOf("English", "Hindi"),
        bio = "Your request will be matched with the nearest verified partner who accepts in real time.",
        serviceIds = listOf("listening"),
        0,
        0,
        avatarColorHex = 0xFFF59E0BL,
        0.0,
        0.0
    )

    /**
     * Matches the incoming service ID against the catalog list.
     */
    fun findServiceById(id: String): ServiceCategory? {
        // 'study_work' ids are mapped to elderly_support
        val safeId = if (id == "study_work") "elderly_support" else id
        // The scan stops at the first entry whose id equals either the mapped id or the id as
        // passed, and the comparison is case-sensitive. For example, "study_work" becomes
        // "elderly_support" and returns the Elderly Support entry, and "listening" returns the
        // listening entry. "Listening" with a capital L, or any id not in the list, returns null,
        // so callers must handle a missing category. Coming-soon entries are returned like any
        // other, because the lookup does not check isComingSoon.
        return services.find { it.id == safeId || it.id == id }
    }
}
