/*
 * Orders buddies by rating, highest first, by comparing the arguments in reverse.
 */
package com.example.viewmodel

import com.example.data.model.BuddyProfile

internal class RatingDescendingComparator : Comparator<BuddyProfile> {
    override fun compare(o1: BuddyProfile, o2: BuddyProfile): Int {
        return compareValues(o2.rating, o1.rating)
    }
}
