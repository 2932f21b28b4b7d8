/*
 * Enumerates the customer screens, from home through booking, tracking, payment and rating.
 */
package com.example.viewmodel

enum class CustomerScreen {
    HOME,
    SELECT_SERVICE,
    CHOOSE_BUDDY,
    BOOKING_DETAILS,
    LIVE_TRACKING,
    ONGOING_SERVICE,
    PAYMENT,
    RATE_BUDDY,
    MY_BOOKINGS,
    CHAT_HUB,
    WALLET,
    PROFILE_SAFETY
}
