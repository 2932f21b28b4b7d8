/*
 * Orders place search results by ascending distanceKm, nearest first.
 */
package com.example.location

class DistanceKmComparator : Comparator<PlaceSearchResult> {
    override fun compare(a: PlaceSearchResult, b: PlaceSearchResult): Int = compareValues(a.distanceKm, b.distanceKm)
        }
