/*
 * Sort choices for buddy lists, each carrying a display label.
 */
package com.example.viewmodel

enum class BuddySortFilter(val label: String) {
    NEARBY("Nearby"),
    RATINGS("Top Rated"),
    PRICE("Rate")
}
