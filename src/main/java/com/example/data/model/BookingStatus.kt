/*
 * Pairs each booking status code with the label shown to users; several labels differ from the
 * enum names.
 */
package com.example.data.model

enum class BookingStatus(val code: String, val displayLabel: String) {
    CONFIRMED("CONFIRMED", "Confirmed"),
    EN_ROUTE("EN_ROUTE", "Buddy En Route"),
    ARRIVED("ARRIVED", "Buddy Arrived"),
    ONGOING("ONGOING", "Ongoing"),
    /**
     * COMPLETED shows "Payment Due", while PAID and REVIEWED both show "Completed".
     */
    COMPLETED("COMPLETED", "Payment Due"),
    PAID("PAID", "Completed"),
    REVIEWED("REVIEWED", "Completed"),
    CANCELLED("CANCELLED", "Cancelled"),
    SOS_HALTED("SOS_HALTED", "Safety Halted");

    companion object {
        fun fromCode(code: String): BookingStatus {
            // Matching ignores case, so "paid" gives PAID; any unmatched code, such as "XYZ",
            // falls back to CONFIRMED.
            return entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: CONFIRMED
        }
    }
}
