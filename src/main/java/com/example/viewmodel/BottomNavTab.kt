/*
 * Lists the four tabs of a bottom navigation bar.
 */
package com.example.viewmodel

enum class BottomNavTab {
    HOME,
    BOOKINGS,
    CHAT,
    PROFILE
}
