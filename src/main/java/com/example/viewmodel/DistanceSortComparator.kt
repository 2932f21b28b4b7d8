/*
 * Orders buddies nearest first; a distance of zero or below counts as unknown and sorts after
 * every known distance.
 */
package com.example.viewmodel

import com.example.data.model.BuddyProfile

internal class DistanceSortComparator : Comparator<BuddyProfile> {
    override fun compare(o1: BuddyProfile, o2: BuddyProfile): Int {
        val dist1 = if (o1.distanceKm > 0.0) o1.distanceKm else Double.MAX_VALUE
        val dist2 = if (o2.distanceKm > 0.0) o2.distanceKm else Double.MAX_VALUE
        return compareValues(dist1, dist2)
    }
}
