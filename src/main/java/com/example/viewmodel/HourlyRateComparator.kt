/*
 * Orders buddies by hourly rate using its natural ordering, lowest rate first.
 */
package com.example.viewmodel

import com.example.data.model.BuddyProfile

internal class HourlyRateComparator : Comparator<BuddyProfile> {
    override fun compare(o1: BuddyProfile, o2: BuddyProfile): Int {
        return compareValues(o1.hourlyRate, o2.hourlyRate)
    }
}
