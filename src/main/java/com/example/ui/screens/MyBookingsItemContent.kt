/*
 * Renders the booking at a list index as a card and binds each of the card's actions to that
 * booking.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.data.model.Booking

class MyBookingsItemContent(
    private val items: List<Booking>,
    private val onBookingClick: (Booking) -> Unit,
    private val onCancelBookingClick: (Booking) -> Unit,
    private val inspectedInvoiceBooking: MutableState<Booking?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val booking = items[index]
            // Each lambda captures this booking, so a card's actions act on its own booking; the
            // third writes it into the shared MutableState, which recomposes readers of
            // inspectedInvoiceBooking.
            MyBookingItemCard(
                booking,
                { onBookingClick(booking) },
                { onCancelBookingClick(booking) },
                { inspectedInvoiceBooking.value = booking }
            )
        }
}
